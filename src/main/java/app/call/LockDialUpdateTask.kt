/*
 * Background task that posts a member's lock-screen dialing setting to the family API.
 */
package app.call

import com.elvevex.myhomephone.FamilyActivity
import org.json.JSONObject

class LockDialUpdateTask(
    @JvmField val activity: FamilyActivity,
    @JvmField val member: Member,
    @JvmField val enabled: Boolean,
) : () -> Any? {
    override fun invoke(): Any? {
        val response =
            FamilyApi.postAuthenticated(
                activity,
                "/api/family/members/update",
                JSONObject()
                    .put("memberId", member.memberId)
                    .put("lockDial", !enabled),
            )
        return FamilyApi.withoutPayload(response)
    }
}
