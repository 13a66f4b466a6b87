/*
 * Handles taps on the home and chat screens. It casts host and member to the types that its kind
 * requires, then opens a chat, places a call or sends a sticker. A mismatched pair, such as kind 0
 * with a ChatActivity host, throws ClassCastException.
 */
package app.call

import android.app.Activity
import android.content.Intent
import android.view.View
import com.elvevex.myhomephone.ChatActivity
import com.elvevex.myhomephone.HomeActivity

/** Click listeners for the home and chat screens; kinds 0 and 1 = open chat, 2 = place call, other = send sticker. */
class NavigationClickListener(
    @JvmField val host: Activity,
    @JvmField val member: Any,
    @JvmField val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            // Kinds 0 and 1 run identical code. CLEAR_TOP closes the activities above an existing
            // ChatActivity in the task instead of stacking a new one.
            0 -> {
                host as HomeActivity
                member as ChatEntry
                val peerId = member.memberId
                val peerName = member.displayName()
                host.startActivity(
                    Intent(host, ChatActivity::class.java)
                        .putExtra("peer", peerId)
                        .putExtra("name", peerName)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP,
                        ),
                )
            }
            1 -> {
                host as HomeActivity
                member as ChatEntry
                val peerId = member.memberId
                val peerName = member.displayName()
                host.startActivity(
                    Intent(host, ChatActivity::class.java)
                        .putExtra("peer", peerId)
                        .putExtra("name", peerName)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP,
                        ),
                )
            }
            // This passes the raw name, not displayName() as the chat paths do.
            2 -> {
                host as HomeActivity
                member as ChatEntry
                host.placeCall(member.memberId, member.name)
            }
            else -> {
                // Here member is the sticker string itself, sent with type "sticker".
                host as ChatActivity
                member as String
                host.sendMessage("sticker", member)
            }
        }
    }
}
