package app.call;

import android.view.View;

import com.elvevex.myhomephone.ParentSignInActivity;

import j4.a_2;

/**
 * Every kind behaves the same: block runs only while activity.loading is false, and clicks during
 * loading are dropped, not queued.
 */
public final class GuardedClickListener implements View.OnClickListener {
    public final int kind;
    public final ParentSignInActivity activity;
    public final a_2 block;

    /**
     * kind is stored but does not change what a click does.
     */
    public GuardedClickListener(ParentSignInActivity parentSignInActivity, a_2 action, int i) {
        this.kind = i;
        this.activity = parentSignInActivity;
        this.block = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                if (!this.activity.loading) {
                    this.block.invoke();
                    return;
                }
                return;
            case 1:
                if (!this.activity.loading) {
                    this.block.invoke();
                    return;
                }
                return;
            default:
                if (!this.activity.loading) {
                    this.block.invoke();
                    return;
                }
                return;
        }
    }
}
