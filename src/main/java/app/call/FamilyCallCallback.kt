package app.call

import com.elvevex.myhomephone.FamilyActivity

/** Result callbacks for FamilyActivity: kind 0 = friend disconnected, other = invite issued. */
class FamilyCallCallback(
    @JvmField val activity: FamilyActivity,
    @JvmField val peerName: String,
    @JvmField val peerKey: String,
    @JvmField val kind: Int,
) : (Any?) -> Unit {
    /**
     * Kind 0 expects a Unit result and any other kind a String. A mismatched result fails the cast
     * before anything is logged.
     */
    override fun invoke(value: Any?) {
        if (kind == 0) {
            value as Unit
            EventLog.log(activity, "친구 연결 끊음: $peerName - $peerKey")
            activity.reload()
            return
        }
        value as String
        EventLog.log(activity, "초대 발급: $peerName")
        activity.showMessage("")
        // Stored before refresh() so the redraw can show the member just invited.
        activity.pendingKey = peerKey
        activity.reload()
    }
}
