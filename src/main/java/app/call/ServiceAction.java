/*
 * Kotlin Function0 whose invoke does one of three jobs chosen by mode and always returns Unit.
 * Mode 0 re-renders a ChatActivity's messages directly. Mode 1 posts an ActivityRunnable to the
 * HomeActivity's UI thread. Any other mode refreshes the ICE server config using the Context.
 */
package app.call;

import android.content.Context;

import com.elvevex.myhomephone.ChatActivity;
import com.elvevex.myhomephone.HomeActivity;

import java.text.SimpleDateFormat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ServiceAction implements Function0 {
    public final int mode;
    public final Context context;

    public ServiceAction(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        Context ctx = context;
        switch (mode) {
            case 0:
                ChatActivity chatActivity = (ChatActivity) ctx;
                chatActivity.renderMessages();
                break;
            case 1:
                HomeActivity homeActivity = (HomeActivity) ctx;
                homeActivity.runOnUiThread(new ActivityRunnable(homeActivity, 1));
                break;
            default:
                Unit unit = Unit.INSTANCE;
                Object result = null;
                // Refresh the ICE servers; on failure the previous list is kept and the error is logged
                try {
                    IceServerConfig.refresh(ctx);
                    result = unit;
                } catch (Throwable error) {
                    // The try/catch works like Kotlin runCatching: a thrown error becomes a
                    // Result.Failure and does not propagate out of invoke.
                    result = kotlin.ResultKt.createFailure(error);
                }
                Throwable failure = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
                if (failure != null) {
                    // getMessage() can be null, and Java string concatenation then appends the
                    // text null.
                    EventLog.log(ctx, ("ICE \uac31\uc2e0 \uc2e4\ud328 (\uc11c\ube44\uc2a4 \uae30\ub3d9), \uc774\uc804 \ubaa9\ub85d \uc720\uc9c0: " + failure.getMessage()));
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
