/*
 * Bundles several requests into one callable object in which kind picks the action and the three
 * untyped arguments are cast to what that branch expects. Kinds 2 to 5 post to FamilyApi for the
 * family screen and return the result to the caller. Kinds 0 and 1 redeem an invite for the
 * enrollment screen and hand the outcome to the UI thread. Any other kind registers a push token
 * with the server. Arguments must be given in the order each branch casts them, or invoking throws
 * a ClassCastException.
 */
package app.call

import android.content.Context
import android.os.Build
import android.widget.Button
import app.call.signaling.SignalingTask
import app.dispatch.TaskRunnable
import com.elvevex.myhomephone.EnrollActivity
import com.elvevex.myhomephone.FamilyActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// 각 호출부의 람다를 kind 분기로 통합한다.
class ApiTask(
    val arg0: Any?, val arg1: Any?, val arg2: Any?, val kind: Int,
) : () -> Any? {

    /**
     * Builds a kind 4 task; the name goes into arg1 and the member into arg2, matching the casts
     * in branch 4.
     */
    constructor(activity: FamilyActivity, member: Member, name: String) : this(activity, name, member, 4)

    /**
     * Only kinds 2 to 5 return a request result; kinds 0 and 1 and the push-token branch return
     * Unit because their outcome is handled inside the branch.
     */
    override fun invoke(): Any? = when (kind) {
        2 -> {
            val activity = arg0 as FamilyActivity
            val friend = arg1 as FriendInfo
            val pair = arg2 as SidedPair
            FamilyApi.setFriendPaired(
                activity, friend.linkId, pair.mine, pair.theirs, false)
        }
        3 -> {
            val checked = arg0 as ArrayList<Member>
            val activity = arg1 as FamilyActivity
            val friend = arg2 as FriendInfo
            // Starting as success means an empty list returns success without sending anything;
            // after the loop it holds the last request's result.
            var result: ActionResult = ActionSuccess(Unit)
            for (member in checked) {
                // Each member's offered value is the opposite of whether friend.myOffered already
                // holds that member id, so the request flips that member's current state.
                result = FamilyApi.withoutPayload(FamilyApi.postAuthenticated(
                    activity,
                    "/api/family/friends/offer",
                    JSONObject()
                        .put("linkId", friend.linkId)
                        .put("memberId", member.memberId)
                        .put("offered", !friend.myOffered.contains(member.memberId))
                ))
                // Stops at the first failure and returns it; with three members and the second
                // failing, the third is never posted.
                if (result is FailedResult) break
            }
            result
        }
        4 -> FamilyApi.withoutPayload(FamilyApi.postAuthenticated(
            arg0 as FamilyActivity,
            "/api/family/members/update",
            JSONObject()
                .put("memberId", (arg2 as Member).memberId)
                .put("name", arg1 as String)
        ))
        5 -> {
            val result = FamilyApi.postAuthenticated(
                arg0 as FamilyActivity,
                "/api/family/friends/invite",
                JSONObject()
                    .put("familyName", arg1 as String)
                    .put("parentName", arg2 as String)
            )
            // 성공하면 응답의 invite.code만 꺼낸다 (없으면 빈 문자열).
            when (result) {
                is FailedResult -> result
                is ActionSuccess -> ActionSuccess(
                    (result.value as JSONObject).optJSONObject("invite")?.optString("code") ?: "")
            }
        }
        // Redeems by code; the request runs on the invoking thread, and the result is applied
        // through runOnUiThread.
        0 -> {
            val activity = arg0 as EnrollActivity
            val outcome = InviteApi.redeemInvite(
                activity, "code", arg1 as String, arg2 as String)
            activity.runOnUiThread(TaskRunnable(10, activity, outcome))
            Unit
        }
        1 -> {
            val activity = arg0 as EnrollActivity
            val button = arg2 as Button
            // Redeems by token rather than code and sends the device model as the last value,
            // using a fixed label when Build.MODEL is null.
            val outcome = InviteApi.redeemInvite(
                activity,
                "token",
                arg1 as String,
                Build.MODEL ?: "폰",
            )
            activity.runOnUiThread(SignalingTask(button, outcome, activity, 9))
            Unit
        }
        else -> {
            // The push token is sent together with this device's id and auth token, tagged with a
            // fixed client string.
            val context = arg0 as Context
            val pushToken = arg1 as String
            val reason = arg2 as String
            try {
                val body = JSONObject()
                    .put("deviceId", CallHelper.getDeviceId(context))
                    .put("token", CallHelper.getAuthToken(context))
                    .put("pushToken", pushToken)
                    .put("client", "native+telecom")
                val request = Request.Builder()
                    .url(CallHelper.getBaseUrl() + "/api/devices/push-token")
                    .post(body.toString()
                        .toRequestBody("application/json".toMediaType()))
                    .build()
                // execute() blocks until the response arrives, so this branch must not be invoked
                // on the main thread.
                val response = PushTokenSync.httpClient.newCall(request).execute()
                // use closes the response body on every path, including when logging throws.
                response.use {
                    if (response.isSuccessful) {
                        // When isSuccessful holds, the token and the time it was synced are stored.
                        context.applicationContext
                            .getSharedPreferences("myhome-phone", Context.MODE_PRIVATE)
                            .edit()
                            .putString("pushTokenSynced", pushToken)
                            .putLong("pushTokenSyncedAt", System.currentTimeMillis())
                            .apply()
                        EventLog.log(context, "푸시 토큰 허브에 등록됨 ($reason)")
                    } else {
                        // A non-success HTTP status is only logged with its code; nothing is
                        // stored, so the synced token stays as it was.
                        EventLog.log(context, "!! 푸시 토큰 등록 실패 ${response.code} ($reason)")
                    }
                }
            } catch (exception: Exception) {
                // Network and other errors are caught and logged here, so invoke never throws from
                // this branch.
                EventLog.log(context, "!! 푸시 토큰 등록 실패 ($reason): ${exception.message}")
            } finally {
                // The finally block resets the in-progress flag after success, HTTP failure or
                // exception alike.
                PushTokenSync.syncInProgress.set(false)
            }
            Unit
        }
    }
}
