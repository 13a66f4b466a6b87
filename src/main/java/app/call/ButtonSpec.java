package app.call;

import android.view.View;

import functions.Action0;

/**
 * Dialog description: title, message, the positive and negative actions and a content view.
 */
public final class ButtonSpec {
    public final String title;
    public final String message;
    public final Action0 positive;
    public final Action0 negative;
    public final View view;

    public ButtonSpec(String title, String message, Action0 positive, Action0 negative, View view) {
        this.title = title;
        this.message = message;
        this.positive = positive;
        this.negative = negative;
        this.view = view;
    }
}
