/*
 * Click handler for the incoming-call screen. Kind 0 answers the call. Any other kind logs the
 * tap, starts the decline service intent for the activity's callId, and closes the screen.
 */
package app.call;

import android.content.Context;
import android.view.View;

import com.elvevex.myhomephone.IncomingCallActivity;

import java.text.SimpleDateFormat;

public final class RejectCallClickListener implements View.OnClickListener {
    public final int kind;
    public final IncomingCallActivity activity;

    public RejectCallClickListener(IncomingCallActivity incomingCallActivity, int i) {
        this.kind = i;
        this.activity = incomingCallActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.kind;
        IncomingCallActivity incomingCallActivity = this.activity;
        switch (i) {
            case 0:
                String str = IncomingCallActivity.currentCallId;
                incomingCallActivity.answerCall();
                return;
            default:
                String currentCallId = IncomingCallActivity.currentCallId;
                SimpleDateFormat simpleDateFormat = EventLog.timestampFormat;
                EventLog.log(incomingCallActivity, "거절 탭: " + incomingCallActivity.callId);
                Context context = incomingCallActivity;
                String callId = incomingCallActivity.callId;
                // startService is called before finish, so the decline request is sent while the
                // activity is still alive.
                incomingCallActivity.startService(CallUiHelper.declineIntent(context, callId));
                incomingCallActivity.finish();
                return;
        }
    }
}
