/*
 * On confirm, reads the dialog's text field, trims leading and trailing whitespace, and passes the
 * result to the callback.
 */
package app.call;

import android.content.DialogInterface;
import android.widget.EditText;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class NameInputClick implements DialogInterface.OnClickListener {
    public final EditText editText;
    public final boolean allowEmpty;
    public final Function1 callback;

    public NameInputClick(EditText editText, boolean allowEmpty, Function1 callback) {
        this.editText = editText;
        this.allowEmpty = allowEmpty;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String text = StringsKt.trim(editText.getText().toString()).toString();
        // Whitespace-only input trims to empty and is dropped, unless allowEmpty is set, in which
        // case the callback receives the empty string.
        if (text.length() > 0 || allowEmpty) {
            callback.invoke(text);
        }
    }
}
