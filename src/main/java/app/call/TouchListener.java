/*
 * Builds a long-press gesture on a Handler. A down event schedules a runnable after a delay, and
 * an up or cancel event clears everything pending on that handler and then treats the touch as a
 * click. Mode 0 works on an EnrollActivity and posts a PeerRunnable. Any other mode works on a
 * HomeActivity, posts an ActivityRunnable, and reposts the activity's refreshRunnable.
 */
package app.call;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.elvevex.myhomephone.EnrollActivity;
import com.elvevex.myhomephone.HomeActivity;

public final class TouchListener implements View.OnTouchListener {
    public final int mode;
    public final Activity activity;

    public TouchListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        Activity activity2 = activity;
        // A press held for 5 seconds triggers a delayed action; releasing or cancelling clears it
        switch (mode) {
            case 0:
                EnrollActivity enrollActivity = (EnrollActivity) activity2;
                Handler handler = enrollActivity.handler;
                switch (event.getActionMasked()) {
                    // Action 0 is MotionEvent.ACTION_DOWN; 1 and 3 are ACTION_UP and
                    // ACTION_CANCEL.
                    case 0:
                        handler.postDelayed(new PeerRunnable(enrollActivity, 8), 5000L);
                        break;
                    case 1:
                    case 3:
                        // removeCallbacksAndMessages(null) clears everything queued on this
                        // handler, not only the delayed runnable, so other pending posts on the
                        // same handler are dropped as well.
                        handler.removeCallbacksAndMessages(null);
                        view.performClick();
                        break;
                    default:
                        // Other actions, such as moves, return false and are left unconsumed; the
                        // handled actions return true.
                        return false;
                }
                return true;
            default:
                HomeActivity homeActivity = (HomeActivity) activity2;
                Handler homeHandler = homeActivity.handler;
                switch (event.getActionMasked()) {
                    case 0:
                        homeHandler.postDelayed(new ActivityRunnable(homeActivity, 0), 5000L);
                        break;
                    case 1:
                    case 3:
                        homeHandler.removeCallbacksAndMessages(null);
                        Runnable t = homeActivity.refreshRunnable;
                        // refreshRunnable is posted again because the clear above removed it if it
                        // was pending.
                        homeHandler.post(t);
                        view.performClick();
                        break;
                    default:
                        return false;
                }
                return true;
        }
    }
}
