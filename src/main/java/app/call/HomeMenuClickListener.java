/*
 * Handles taps on home screen controls, one per kind. Kind 0 dismisses the current missed-call
 * notice, 1 opens settings, 2 defers to CallHelper, 3 toggles the lockDial preference, and 4 asks
 * StandbyService to hang up. Any other kind opens the family screen. Branches 0 and 3 share one
 * preferences file, and each refreshes the UI after changing it.
 */
package app.call;

import android.content.Intent;
import android.view.View;

import com.elvevex.myhomephone.FamilyActivity;
import com.elvevex.myhomephone.HomeActivity;
import com.elvevex.myhomephone.SettingsActivity;
import com.elvevex.myhomephone.StandbyService;

import java.text.SimpleDateFormat;

public final class HomeMenuClickListener implements View.OnClickListener {
    public final int kind;
    public final HomeActivity activity;

    public HomeMenuClickListener(HomeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        HomeActivity activity = this.activity;
        switch (kind) {
            case 0:
                {
                    boolean loggedState = HomeActivity.loggedKeyguardState;
                    CallRecord missed = CallNotifier.findMissedCall(activity);
                    if (missed != null) {
                        String missedId = missed.callId;
                        // Stores the missed call's id as dismissed, replacing any earlier value,
                        // so only the latest dismissal is kept.
                        activity.getApplicationContext().getSharedPreferences("myhome-phone", 0).edit().putString("dismissedMissedCall", missedId).apply();
                        SimpleDateFormat format = EventLog.timestampFormat;
                        EventLog.log(activity, "\ubd80\uc7ac\uc911 \uc54c\ub9bc \uc9c0\uc6c0: ".concat(missedId));
                    }
                    // The refresh runs even when no missed call was found.
                    activity.refreshUi();
                    return;
                }
            case 1:
                {
                    boolean loggedState = HomeActivity.loggedKeyguardState;
                    activity.startActivity(new Intent(activity, SettingsActivity.class));
                    return;
                }
            case 2:
                {
                    boolean loggedState = HomeActivity.loggedKeyguardState;
                    CallHelper.handleMenuClick(activity);
                    return;
                }
            case 3:
                {
                    boolean loggedState = HomeActivity.loggedKeyguardState;
                    // Reads with a default of false, so while the key is absent the first tap
                    // stores true.
                    boolean lockDial = activity.getApplicationContext().getSharedPreferences("myhome-phone", 0).getBoolean("lockDial", false);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so reads after this line see the new value.
                    activity.getApplicationContext().getSharedPreferences("myhome-phone", 0).edit().putBoolean("lockDial", !lockDial).apply();
                    SimpleDateFormat format = EventLog.timestampFormat;
                    EventLog.log(activity, "\uc7a0\uae08\ud654\uba74\uc5d0\uc11c \uc804\ud654 \uac78\uae30: ".concat(!lockDial ? "\ucf2c" : "\ub054"));
                    CallHelper.updateQuickDialNotification(activity);
                    activity.refreshUi();
                    return;
                }
            case 4:
                {
                    boolean loggedState = HomeActivity.loggedKeyguardState;
                    CallSnapshot status = StandbyService.currentCallSnapshot();
                    // Prefer the active call, then the outgoing call, then the activity's own call id
                    String callId;
                    // For example, a snapshot with no active call but an outgoing id uses that id.
                    // A null snapshot falls straight to activity.callId, which may itself be null
                    // and is then sent as a null extra.
                    if (status == null || (callId = status.activeCallId) == null) {
                        callId = status != null ? status.callingOutId : null;
                        if (callId == null) {
                            callId = activity.callId;
                        }
                    }
                    SimpleDateFormat format = EventLog.timestampFormat;
                    EventLog.log(activity, "\uc885\ub8cc \ud0ed: " + callId);
                    // The hang-up request goes to StandbyService as an intent action, carrying the
                    // chosen id in the callId extra.
                    activity.startService(new Intent(activity, StandbyService.class).setAction("com.elvevex.myhomephone.HANGUP").putExtra("callId", callId));
                    return;
                }
            default:
                {
                    boolean loggedState = HomeActivity.loggedKeyguardState;
                    activity.startActivity(new Intent(activity, FamilyActivity.class));
                    return;
                }
        }
    }
}
