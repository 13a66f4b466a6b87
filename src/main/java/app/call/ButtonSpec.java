package app.call;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * Dialog description: title, message, the positive and negative actions and a content view.
 */
public final class ButtonSpec {
    public final String title;
    public final String message;
    public final Function0<Boolean> positive;
    public final Function0 negative;
    public final View view;

    public ButtonSpec(String title, String message, Function0 positive, Function0 negative, View view) {
        this.title = title;
        this.message = message;
        this.positive = positive;
        this.negative = negative;
        this.view = view;
    }
}
