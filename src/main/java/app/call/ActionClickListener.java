/*
 * Dispatches a view click to one of several actions chosen by an integer kind, casting the stored
 * target to the type that kind expects. Kind 0 opens a text input dialog on a FamilyActivity,
 * prefilled with its familyName. Kind 1 runs a ButtonSpec's fix. Kind 2 logs how many items a
 * ReadyActivity reports as missing and then finishes it. Any other kind invokes a
 * FamilyActionLambda.
 */
package app.call;

import android.view.View;

import com.elvevex.myhomephone.FamilyActivity;
import com.elvevex.myhomephone.ReadyActivity;

import java.text.SimpleDateFormat;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick and must match the runtime type of target, or the cast there
     * throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public ActionClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                {
                    FamilyActivity activity = (FamilyActivity) target;
                    // The dialog's confirm result goes to a FamilyHandler of kind 1 built on the
                    // same activity.
                    CallUiHelper.showInputDialog(activity, "\uc6b0\ub9ac \uac00\uc871 \uc774\ub984", "\uce5c\uad6c \uac00\uc871\uc5d0\uac8c \ubcf4\uc774\ub294 \uc774\ub984\uc774\uc5d0\uc694.", "\uc608: \ubbfc\uc900\uc774\ub124", activity.familyName, false, "\ud655\uc778", new FamilyHandler(activity, 1));
                    return;
                }
            case 1:
                {
                    ButtonSpec spec = (ButtonSpec) target;
                    // Only the fix of the spec runs here; check is never called.
                    spec.fix.invoke();
                    return;
                }
            case 2:
                {
                    ReadyActivity activity = (ReadyActivity) target;
                    SimpleDateFormat format = EventLog.timestampFormat;
                    EventLog.log(activity, "\uc900\ube44 \ud654\uba74: \ub098\uc911\uc5d0 \uc120\ud0dd (\ubbf8\uc644\ub8cc " + activity.countMissing() + "\uac1c)");
                    activity.finish();
                    return;
                }
            default:
                {
                    ((FamilyActionLambda) target).invoke();
                    return;
                }
        }
    }
}
