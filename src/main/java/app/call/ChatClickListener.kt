package app.call

import android.content.Intent
import android.view.View
import com.elvevex.myhomephone.ChatActivity
import com.elvevex.myhomephone.StandbyService

/**
 * Buttons of the chat screen; kind 1 is the call button: it calls the chat's member through the
 * standby service and opens the home screen, which shows the call.
 */
class ChatClickListener(private val activity: ChatActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            1 -> {
                if (activity.peer.isEmpty()) return
                EventLog.log(activity, "대화에서 전화 걸기: ${activity.peerName}")
                activity.startService(
                    Intent(activity, StandbyService::class.java)
                        .setAction("com.elvevex.myhomephone.PLACE_CALL")
                        .putExtra("toMemberId", activity.peer)
                )
                activity.startActivity(CallHelper.createHomeIntent(activity, ""))
            }
        }
    }
}
