/*
 * Click listener that passes an index, fixed at construction, to one of two activities chosen by
 * mode.
 */
package app.call;

import android.app.Activity;
import android.view.View;

import com.elvevex.myhomephone.HomeActivity;
import com.elvevex.myhomephone.SoundTestActivity;

/**
 * Mode 0 needs a HomeActivity and any other mode a SoundTestActivity. In both, index is the value
 * passed on.
 */
public final class ViewClickListener implements View.OnClickListener {
    public final int mode;
    public final int index;
    public final Activity activity;

    public ViewClickListener(Activity activity, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        int index = this.index;
        switch (mode) {
            case 0:
                HomeActivity homeActivity = (HomeActivity) activity;
                // selectedTab is set before refreshUi, so the refresh reads the newly chosen tab.
                homeActivity.selectedTab = index;
                homeActivity.refreshUi();
                break;
            default:
                SoundTestActivity soundTestActivity = (SoundTestActivity) activity;
                int initialStream = SoundTestActivity.INITIAL_STREAM;
                // Each button gets its own listener with its own index, so a press selects the
                // stream for that button.
                soundTestActivity.selectStream(index);
                break;
        }
    }
}
