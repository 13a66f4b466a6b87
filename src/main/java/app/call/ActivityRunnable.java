/*
 * A Runnable bound to a HomeActivity: when kind is 0 it opens SetupActivity, and for every other
 * kind it calls refreshUi.
 */
package app.call;

import android.content.Intent;

import com.elvevex.myhomephone.HomeActivity;
import com.elvevex.myhomephone.SetupActivity;

public final class ActivityRunnable implements Runnable {
    /**
     * Any value other than 0 falls through to the refresh branch, so an unknown kind refreshes
     * instead of failing.
     */
    public final int kind;
    public final HomeActivity activity;

    public ActivityRunnable(HomeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        HomeActivity activity = this.activity;
        switch (kind) {
            case 0:
                {
                    boolean loggedState = HomeActivity.loggedKeyguardState;
                    activity.startActivity(new Intent(activity, SetupActivity.class));
                    return;
                }
            default:
                {
                    boolean loggedState = HomeActivity.loggedKeyguardState;
                    activity.refreshUi();
                    return;
                }
        }
    }
}
