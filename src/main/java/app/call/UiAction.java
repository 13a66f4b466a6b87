/*
 * Function0 that does SettingsActivity work, chosen by a mode fixed at construction. Mode 0 passes
 * the layout to a TaskRunnable run on the UI thread. The other mode fetches the family state on
 * the calling thread and hands a successful result to a SignalingTask on the UI thread.
 */
package app.call;

import android.app.Activity;
import android.widget.LinearLayout;

import com.elvevex.myhomephone.SettingsActivity;

import app.call.signaling.SignalingTask;
import app.dispatch.TaskRunnable;

/**
 * Both modes return Unit. Mode 0 needs no result, and the other mode ignores any fetch outcome
 * that is not ActionSuccess.
 */
public final class UiAction implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final SettingsActivity settings;
    public final LinearLayout layout;

    public UiAction(SettingsActivity settings, LinearLayout layout, int mode) {
        this.mode = mode;
        this.settings = settings;
        this.layout = layout;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                Activity activity = settings;
                LinearLayout sortContainer = layout;
                int initialMode = SettingsActivity.INITIAL_MODE;
                // runOnUiThread runs the TaskRunnable at once if the caller is already on the UI
                // thread; otherwise it posts it to that thread's queue.
                activity.runOnUiThread(new TaskRunnable(15, activity, sortContainer));
                return unit;
            default:
                kotlin.Unit unit2 = kotlin.Unit.INSTANCE;
                Activity settingsActivity = settings;
                LinearLayout targetLayout = layout;
                int currentMode = SettingsActivity.INITIAL_MODE;
                // Fetch the family state and update the layout only on success
                ActionResult result = FamilyApi.fetchFamilyState(settingsActivity);
                if (result instanceof ActionSuccess) {
                    // The result is passed on already cast to ActionSuccess, together with the
                    // activity and the target layout.
                    settingsActivity.runOnUiThread(new SignalingTask(settingsActivity, targetLayout, (ActionSuccess) result, 12));
                }
                return unit2;
        }
    }
}
