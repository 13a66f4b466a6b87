package app.call

import com.elvevex.myhomephone.FamilyActivity
import org.json.JSONObject

// Runs one family API request: kind 0 creates a member and yields its id, kind 1 creates
// an invite for a member and yields its code, any other kind sets the family name.
// A missing "member" or "invite" object in the response yields "".
class FamilyApiAction(
    val activity: FamilyActivity,
    val value: String,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        // Each success branch casts the value to JSONObject; any other payload throws
        // ClassCastException.
        return when (kind) {
            // A missing member or memberId yields "", which FamilyEventHandler kind 0 treats as
            // "refresh only".
            0 -> when (val result = FamilyApi.postAuthenticated(activity, "/api/family/members/create", JSONObject().put("name", value))) {
                is FailedResult -> result
                is ActionSuccess -> ActionSuccess((result.value as JSONObject).optJSONObject("member")?.optString("memberId").orEmpty())
            }
            // Here value is the member id, not a name.
            1 -> when (val result = FamilyApi.postAuthenticated(activity, "/api/family/invites/create", JSONObject().put("memberId", value))) {
                is FailedResult -> result
                is ActionSuccess -> ActionSuccess((result.value as JSONObject).optJSONObject("invite")?.optString("code") ?: "")
            }
            else -> FamilyApi.postAuthenticated(activity, "/api/family/name", JSONObject().put("name", value))
                .let(FamilyApi::withoutPayload)
        }
    }
}
