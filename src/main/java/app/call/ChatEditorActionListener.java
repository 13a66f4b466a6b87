/*
 * Sends the chat input when the keyboard reports editor action 4, and returns true (handled) only
 * in that case, so other actions keep their default handling.
 */
package app.call;

import android.view.KeyEvent;
import android.widget.TextView;

import com.elvevex.myhomephone.ChatActivity;

public final class ChatEditorActionListener implements TextView.OnEditorActionListener {
    public final ChatActivity activity;

    public ChatEditorActionListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == 4) {
            activity.sendFromInput();
        }
        return actionId == 4;
    }
}
