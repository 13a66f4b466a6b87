/*
 * Holds what one call row needs at click time; onClick passes the record's peerMemberId and the
 * stored name to HomeActivity.placeCall.
 */
package app.call;

import android.view.View;

import com.elvevex.myhomephone.HomeActivity;

/**
 * Calls the record's peer member using the name captured when the listener was built.
 */
public final class HomeItemClickListener implements View.OnClickListener {
    public final HomeActivity activity;
    public final CallRecord item;
    /**
     * Fixed at construction; onClick never looks the name up again.
     */
    public final String peerName;

    public HomeItemClickListener(HomeActivity activity, CallRecord item, String peerName) {
        this.activity = activity;
        this.item = item;
        this.peerName = peerName;
    }

    @Override
    public final void onClick(View view) {
        HomeActivity activity = this.activity;
        CallRecord item = this.item;
        String peerName = this.peerName;
        boolean loggedState = HomeActivity.loggedKeyguardState;
        activity.placeCall(item.peerMemberId, peerName);
    }
}
