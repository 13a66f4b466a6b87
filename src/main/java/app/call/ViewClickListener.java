package app.call;

import android.app.Activity;
import android.view.View;

import com.elvevex.myhomephone.HomeActivity;
import com.elvevex.myhomephone.SoundTestActivity;

/**
 * Mode 0 needs a HomeActivity and any other mode a SoundTestActivity. In both, value is the index
 * passed on.
 */
public final class ViewClickListener implements View.OnClickListener {
    public final int mode;
    public final int value;
    public final Activity activity;

    public ViewClickListener(Activity activity, int value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        int streamType = value;
        switch (mode) {
            case 0:
                HomeActivity homeActivity = (HomeActivity) activity;
                // The tab is stored before refreshUi so the redraw reads the new selection.
                homeActivity.selectedTab = streamType;
                homeActivity.refreshUi();
                break;
            default:
                SoundTestActivity soundTestActivity = (SoundTestActivity) activity;
                int initialStream = SoundTestActivity.INITIAL_STREAM;
                soundTestActivity.selectStream(streamType);
                break;
        }
    }
}
