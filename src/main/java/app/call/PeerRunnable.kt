package app.call

import com.elvevex.myhomephone.EnrollActivity

/**
 * The hidden admin entry of the enroll screen ([kind] 8), posted after a 5-second press on the
 * title: shows the admin set-up group.
 */
class PeerRunnable(
    private val activity: EnrollActivity,
    private val kind: Int,
) : Runnable {
    override fun run() {
        activity.role = EnrollMode.ADMIN
        activity.updateRoleViews()
    }
}
