/*
 * Registers this device with the server from an invite and extracts invite tokens from links.
 * redeemInvite posts a JSON body to the invites redeem endpoint with the shared client, blocking
 * the calling thread. On success it saves the returned identity to the "myhome-phone" preferences,
 * then syncs the push token. An HTTP error, a missing identity or an exception each becomes a
 * SignInFailure with a user-facing message. parseInviteToken only accepts a path of the form /i/
 * followed by 64 lowercase hex characters.
 */
package app.call

import android.content.Context
import android.net.Uri
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/** 초대 코드나 링크로 서버에 회원 등록을 요청한다. */
object InviteApi {
    /**
     * One client is shared by every request, and only the connect timeout is changed from OkHttp's
     * defaults.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20L, TimeUnit.SECONDS)
        .build()

    /**
     * 초대 정보로 회원 등록을 요청하고, 받은 기기 ID와 토큰을 저장한다.
     * 실패하면 EventLog에 남기고, 사용자에게 보여 줄 안내 문구와 재시도 가능 여부를 SignalMarker에 담아 돌려준다.
     *
     * 서버가 성공으로 답해도 deviceId나 token이 비어 있으면 등록으로 치지 않고 실패로 돌린다.
     */
    @Throws(JSONException::class)
    fun redeemInvite(context: Context, inviteType: kotlin.String, token: kotlin.String, displayName: kotlin.String): SignalMarker {
        // Whatever inviteType holds becomes the JSON key for the token.
        val body = JSONObject()
            .put(inviteType, token)
            .put("displayName", displayName)
            .put("pushToken", CallHelper.getPushToken(context))
            .toString()
        val request = Request.Builder()
            .url("${CallHelper.getBaseUrl()}/api/invites/redeem")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        val result: Result<SignalMarker> = runCatching {
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // If the body isn't JSON, errorCode is null and the message ends with the
                    // status code, for example "(500)".
                    val errorCode = runCatching { JSONObject(responseBody).optString("error") }.getOrNull()
                    EventLog.log(context, "등록 실패 ${response.code} $errorCode")
                    // HTTP errors pass false as the second argument; the other failures pass true.
                    SignInFailure(
                        when (errorCode) {
                            "BAD_CODE" -> "코드가 맞지 않아요. 초대한 분께 새 코드를 받아주세요."
                            "BAD_LINK" -> "초대가 끝났거나 이미 사용됐어요. 초대한 분께 새 초대를 부탁해 주세요."
                            else -> "등록에 실패했어요 (${response.code})"
                        },
                        false,
                    )
                } else {
                    val json = JSONObject(responseBody)
                    // optString returns "" for absent keys, so a missing deviceId or token is
                    // caught by the blank check, while an empty memberId is still stored.
                    val deviceId = json.optString("deviceId")
                    val token = json.optString("token")
                    val memberId = json.optString("memberId")
                    if (deviceId.isBlank() || token.isBlank()) {
                        // 성공 응답이라도 신원이 비면 등록이 끝난 게 아니다.
                        EventLog.log(context, "등록 응답에 신원이 없음: ${responseBody.take(120)}")
                        SignInFailure("서버 응답이 이상해요.", true)
                    } else {
                        context.applicationContext.getSharedPreferences("myhome-phone", 0)
                            .edit()
                            .putString("deviceId", deviceId)
                            .putString("token", token)
                            .putString("memberId", memberId)
                            .putString("displayName", displayName)
                            .apply()
                        EventLog.log(context, "등록 성공: deviceId=$deviceId memberId=$memberId")
                        PushTokenSync.syncPushToken(context, "등록")
                        DeviceMemberSuccess(deviceId, memberId)
                    }
                }
            }
        }
        // Any exception from the block, including an IOException from execute or a JSONException,
        // ends up here.
        return result.getOrElse { e ->
            EventLog.log(context, "등록 요청 예외: ${e.message}")
            SignInFailure("서버에 연결할 수 없어요. 인터넷을 확인해주세요.", true)
        }
    }

    /**
     * 초대 링크에서 토큰을 꺼낸다.
     * 경로가 /i/<64자 hex> 형태일 때만 토큰을 돌려주고, 그 밖에는 null을 돌려준다.
     */
    fun parseInviteToken(uri: Uri?): String? {
        if (uri == null) return null
        val segments = uri.pathSegments
        // For "/i/<token>" the segments are ["i", token]; extra or missing segments return null.
        if (segments == null || segments.size != 2 || segments[0] != "i") return null
        val token = segments[1]
        // Uppercase hex or any other length is rejected.
        return if (Pattern.compile("^[a-f0-9]{64}\$").matcher(token).matches()) token else null
    }
}
