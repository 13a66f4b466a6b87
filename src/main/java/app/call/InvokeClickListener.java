/*
 * Runs the stored Kotlin Function0 once on every view click and throws away its return value; both
 * branches of the mode switch call invoke, so the mode does not change what happens.
 */
package app.call;

import android.view.View;

import com.elvevex.myhomephone.SettingsActivity;

public final class InvokeClickListener implements View.OnClickListener {
    public final int mode;
    public final kotlin.jvm.functions.Function0 action;

    public InvokeClickListener(kotlin.jvm.functions.Function0 action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                int initialMode = SettingsActivity.INITIAL_MODE;
                action.invoke();
                break;
            default:
                action.invoke();
                break;
        }
    }
}
