/*
 * On any dialog button press, opens another input dialog on the stored FamilyActivity and routes
 * its result to a FamilyHandler built with mode 3; the dialog and the button pressed are not used.
 */
package app.call;

import android.content.DialogInterface;

import com.elvevex.myhomephone.FamilyActivity;

public final class FriendFamilyNameListener implements DialogInterface.OnClickListener {
    public final FamilyActivity activity;

    public FriendFamilyNameListener(FamilyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FamilyActivity familyActivity = activity;
        CallUiHelper.showInputDialog(familyActivity, "\uce5c\uad6c \uac00\uc871 \uc774\ub984", "", "\uc608: \uc9c0\uc6b0\ub124", "",
                false, "\ub2e4\uc74c", new FamilyHandler(familyActivity, 3));
    }
}
