/*
 * Click listener that runs its action only when the sign-in activity's loading flag is false, so
 * taps made while loading are dropped. All three kind values behave the same way.
 */
package app.call;

import android.view.View;

import com.elvevex.myhomephone.ParentSignInActivity;

import kotlin.jvm.functions.Function0;

public final class GuardedClickListener implements View.OnClickListener {
    public final int kind;
    public final ParentSignInActivity activity;
    public final Function0 block;

    public GuardedClickListener(ParentSignInActivity parentSignInActivity, Function0 action, int kind) {
        this.kind = kind;
        this.activity = parentSignInActivity;
        this.block = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // loading is read at the moment of the click, not captured when the listener is
                // built.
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
