/*
 * Copies each checkbox tap into a caller-owned boolean array, indexed by the tapped row, so the
 * dialog's confirm handler can read the final choices.
 */
package app.call;

import android.content.DialogInterface;

import com.elvevex.myhomephone.FamilyActivity;

public final class MemberChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checked;

    public MemberChoiceListener(boolean[] checked) {
        this.checked = checked;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        int unused = FamilyActivity.MODE;
        checked[which] = isChecked;
    }
}
