package app.call;

import android.view.View;

import com.elvevex.myhomephone.FamilyActivity;

/**
 * Applies a lock-dial choice for one member through the activity's task runner.
 */
public final class FamilyClickListener implements View.OnClickListener {
    public final FamilyActivity activity;
    public final Member member;
    public final boolean lockOn;

    public FamilyClickListener(FamilyActivity activity, Member member, boolean lockOn) {
        this.activity = activity;
        this.member = member;
        this.lockOn = lockOn;
    }

    @Override
    public final void onClick(View view) {
        FamilyActivity activity = this.activity;
        Member member = this.member;
        boolean lockOn = this.lockOn;
        // Both tasks are built from the same member and lockOn flag, so they always act on one
        // choice.
        FamilyActivity.runTask(activity, new LockDialUpdateTask(activity, member, lockOn), new LockNotifyTask(activity, member, lockOn));
    }
}
