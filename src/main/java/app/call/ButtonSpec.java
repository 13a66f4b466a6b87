package app.call;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * One row of the ready screen: title, message, the check that it is granted, the fix that opens
 * its settings page, and the row view.
 */
public final class ButtonSpec {
    public final String title;
    public final String message;
    public final Function0<Boolean> check;
    public final Function0 fix;
    public final View view;

    public ButtonSpec(String title, String message, Function0 check, Function0 fix, View view) {
        this.title = title;
        this.message = message;
        this.check = check;
        this.fix = fix;
        this.view = view;
    }
}
