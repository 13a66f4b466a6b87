/*
 * Adapts three callbacks to a Kotlin one-argument function, picked by kind. Kind 0 takes a Boolean
 * and posts a UiToggleTask to the HomeActivity's handler. Kind 1 describes a call endpoint's type
 * through TelecomCallManager. Any other kind renders a collection element as text.
 */
package app.call;

import com.elvevex.myhomephone.HomeActivity;

import kotlin.Unit;
import androidx.core.telecom.CallEndpointCompat;

public final class ActionFunction implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object target;

    public ActionFunction(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object o) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                {
                    HomeActivity activity = (HomeActivity) target;
                    boolean shouldHold = (Boolean) o;
                    activity.handler.post(new UiToggleTask(activity, shouldHold, 1));
                    return Unit.INSTANCE;
                }
            case 1:
                return TelecomCallManager.describeEndpoint((TelecomCallManager) target, ((CallEndpointCompat) o).getType());
            default:
                // An element that is the collection itself prints as a placeholder, so the
                // collection's text does not recurse into itself.
                return o == (kotlin.collections.AbstractCollection) target ? "(this Collection)" : String.valueOf(o);
        }
    }
}
