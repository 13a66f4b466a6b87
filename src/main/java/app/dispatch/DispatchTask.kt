package app.dispatch

import app.call.ChatStore

/**
 * Runnable posted on [ChatStore.mainHandler]; kind 3 (after the chat store was saved) tells every
 * registered chat listener, on the main thread, that the messages changed.
 */
class DispatchTask(private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            3 -> {
                // A copy, so a listener may remove itself while the list is walked.
                val listeners = synchronized(ChatStore) { ArrayList(ChatStore.listeners) }
                for (listener in listeners) listener()
            }
        }
    }
}
