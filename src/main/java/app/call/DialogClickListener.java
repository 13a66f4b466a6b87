/*
 * Dispatches a dialog button press to one of four actions, picked by the mode fixed at
 * construction, and casts the stored activity and payload to the types that mode expects. Modes 0
 * and 2 pass a pair of actions to FamilyActivity.runTask. Mode 1 opens the system share chooser
 * with a text message that carries the payload link. Any other mode opens a further input dialog
 * in a SettingsActivity. The pressed button and the dialog argument are never read, so one
 * instance acts the same for whichever button it is attached to.
 */
package app.call;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.elvevex.myhomephone.FamilyActivity;
import com.elvevex.myhomephone.SettingsActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Chooses the branch in onClick: 0, 1 and 2 have their own branches, and every other value
     * falls through to the default.
     */
    public final int mode;
    public final Activity activity;
    /**
     * Untyped so that one class serves every mode. Its runtime type must match the mode
     * (FriendInfo, String, Member, or String in the default branch), or the cast in onClick throws
     * ClassCastException.
     */
    public final Object payload;

    public DialogClickListener(Activity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The mode selects which dialog action this listener performs
        switch (mode) {
            // Mode 0 needs a FamilyActivity and a FriendInfo payload. Both actions go to
            // runTask instead of running here.
            case 0:
                FamilyActivity familyActivity = (FamilyActivity) activity;
                FriendInfo friend = (FriendInfo) payload;
                FamilyActivity.runTask(familyActivity,
                        new FriendFamilyAction(familyActivity, friend, 3),
                        new FamilyUnlinkAction(familyActivity, friend));
                break;
            // Mode 1 needs a FamilyActivity and a String link, which is appended after a newline
            // to a fixed message text.
            case 1:
                FamilyActivity inviteActivity = (FamilyActivity) activity;
                String link = (String) payload;
                // createChooser wraps the ACTION_SEND intent so the user picks the app that sends
                // it; the second argument is the chooser title.
                inviteActivity.startActivity(
                        Intent.createChooser(
                                new Intent("android.intent.action.SEND")
                                        .setType("text/plain")
                                        .putExtra("android.intent.extra.TEXT", "\ub9cc\ub450\ub871\ub871\uc5d0 \ucd08\ub300\ud569\ub2c8\ub2e4. \uc544\ub798 \ub9c1\ud06c\ub97c \ub20c\ub7ec \uc8fc\uc138\uc694 (\ud558\ub8e8 \ub3d9\uc548 \uc720\ud6a8).\n" + link),
                                        "\ucd08\ub300 \ub9c1\ud06c \ubcf4\ub0b4\uae30"));
                break;
            // Mode 2 needs a FamilyActivity and a Member and, like mode 0, hands two actions to
            // runTask, here both built from the Member.
            case 2:
                FamilyActivity memberActivity = (FamilyActivity) activity;
                Member member = (Member) payload;
                FamilyActivity.runTask(memberActivity,
                        new FamilyMemberAction(memberActivity, member, 0),
                        new FamilyNameHandler(memberActivity, member, 1));
                break;
            // Every mode other than 0 to 2 ends here and must be built with a SettingsActivity and
            // a String family name. The name is carried into the input dialog's callback.
            default:
                SettingsActivity settingsActivity = (SettingsActivity) activity;
                String familyName = (String) payload;
                int initialMode = SettingsActivity.INITIAL_MODE;
                CallUiHelper.showInputDialog(settingsActivity, "\uc815\ub9d0 \uc0ad\uc81c\ud560\uae4c\uc694?",
                        "\uc0ad\uc81c\ud558\ub824\uba74 \uc544\ub798\uc5d0 '\uc0ad\uc81c'\ub77c\uace0 \uc785\ub825\ud558\uc138\uc694.",
                        "\uc0ad\uc81c", "", false, "\ubaa8\ub450 \uc0ad\uc81c",
                        new DeleteConfirmAction(settingsActivity, familyName));
                break;
        }
    }
}
