package app.call;

import android.view.View;

import com.elvevex.myhomephone.HomeActivity;

/**
 * Calls the record's peer member using the number captured when the listener was built.
 */
public final class HomeItemClickListener implements View.OnClickListener {
    public final HomeActivity activity;
    public final CallRecord item;
    public final String number;

    public HomeItemClickListener(HomeActivity activity, CallRecord item, String number) {
        this.activity = activity;
        this.item = item;
        this.number = number;
    }

    @Override
    public final void onClick(View view) {
        HomeActivity activity = this.activity;
        CallRecord item = this.item;
        String number = this.number;
        boolean loggedState = HomeActivity.loggedKeyguardState;
        activity.placeCall(item.peerMemberId, number);
    }
}
