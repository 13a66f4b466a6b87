/*
 * Runs one of several account or family actions, picked by kind, when invoked as a function:
 * handing a loaded result to the family screen, renaming or pairing members through FamilyApi,
 * checking the parent sign-in form, or posting a sign-in token to the account entry endpoint. The
 * constructors pack their arguments into the shared target, payload, extra and extra2 slots in
 * different orders. Each branch casts those slots back, so it needs the slot layout of the
 * constructor that goes with its kind.
 */
package app.call

import android.content.Context
import android.os.Build
import android.widget.CheckBox
import app.call.HttpClientHolder.client
import app.dispatch.TaskRunnable
import com.elvevex.myhomephone.FamilyActivity
import com.elvevex.myhomephone.ParentSignInActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AccountTask private constructor(
    val kind: Int,
    val target: Any?,
    val payload: Any?,
    val extra: Any?,
    val extra2: Any?,
) : () -> Any {

    /**
     * Used for kinds 1 and 2. Member is the renamed member in kind 1 but the viewer in kind 2,
     * while payload holds the viewer or the FriendInfo link.
     */
    constructor(activity: FamilyActivity, payload: Any?, member: Member, extra2: Any?, kind: Int) :
        this(kind, activity, payload, member, extra2)

    /**
     * The activity goes into payload here, not target. Kind 3 uses target for the privacy
     * checkbox, and any other kind uses it for the optional FamilyProfile.
     */
    constructor(activity: ParentSignInActivity, extra: Any?, target: Any?, extra2: Any?, kind: Int) :
        this(kind, target, activity, extra, extra2)

    /**
     * Always kind 0. load runs on the calling thread, and only its ConnectRunnable hand-off goes
     * through the activity handler.
     */
    constructor(load: Function0<*>, activity: FamilyActivity, onSuccess: Function1<*, *>, onFailure: Function0<*>) :
        this(0, activity, load, onFailure, onSuccess)

    override fun invoke(): Any {
        val res = when (kind) {
            0 -> {
                val activity = target as FamilyActivity
                // Load runs synchronously, so invoke blocks until it returns, and its result must
                // be an ActionResult.
                val result = (payload as Function0<*>).invoke() as ActionResult
                // OnSuccess comes from extra2 and onFailure from extra, matching the third
                // constructor's slot order.
                activity.handler.post(ConnectRunnable(activity, result, extra2 as Function1<*, *>, extra as Function0<*>, 1))
                Unit
            }
            1 -> {
                val activity = target as FamilyActivity
                val viewerId = (payload as Member).memberId
                val targetId = (extra as Member).memberId
                val nickname = extra2 as String
                val json = JSONObject()
                    .put("viewerMemberId", viewerId)
                    .put("memberId", targetId)
                    .put("nickname", nickname)
                // Kinds 1 and 2 return FamilyApi's result from invoke, while kinds 0 and 3 return
                // Unit.
                FamilyApi.withoutPayload(FamilyApi.postAuthenticated(activity, "/api/family/members/nickname", json))
            }
            2 -> {
                val activity = target as FamilyActivity
                val link = payload as FriendInfo
                val viewer = extra as Member
                val friend = extra2 as FriendMember
                // The pairing flag is always set to true here.
                FamilyApi.setFriendPaired(activity, link.linkId, viewer.memberId, friend.memberId, true)
            }
            3 -> {
                val activity = payload as ParentSignInActivity
                val checkTerms = extra as CheckBox
                val checkPrivacy = target as CheckBox
                val checkGuardian = extra2 as CheckBox
                val name = activity.parentName.text.toString().trim()
                // The name check runs first, so a blank name shows its error even when boxes are
                // unchecked. The family name may be blank.
                if (name.isEmpty()) {
                    activity.showError("이름이나 호칭을 넣어 주세요.")
                } else if (checkTerms.isChecked && checkPrivacy.isChecked && checkGuardian.isChecked) {
                    val family = activity.familyName.text.toString().trim()
                    activity.finishSignIn(FamilyProfile(name, family), null)
                } else {
                    activity.showError("세 가지 모두 동의해야 시작할 수 있어요.")
                }
                Unit
            }
            else -> {
                val activity = payload as ParentSignInActivity
                val idToken = extra as String
                val profile = target as FamilyProfile?
                val who = extra2 as MemberRef
                val applicationContext = activity.applicationContext
                val json = JSONObject().put("idToken", idToken).put("displayName", Build.MODEL ?: "폰")
                    // 푸시 토큰도 같이 보낸다.
                    .put("pushToken", CallHelper.getPushToken(applicationContext))
                // NoMember adds no field. The other cases each add exactly one of who, asMemberId
                // or asNewName.
                when (who) {
                    AnyMember -> json.put("who", "?")
                    NoMember -> {}
                    is ExistingMember -> json.put("asMemberId", who.memberId)
                    is NewMember -> json.put("asNewName", who.name)
                }
                // The consent object, with all three agreements true, is sent only when a profile
                // is present.
                if (profile != null) {
                    json.put("parentName", profile.parentName)
                    json.put("familyName", profile.familyName)
                    json.put("consent", JSONObject()
                        .put("terms", true).put("privacy", true).put("guardian", true)
                        .put("version", "2026-11"))
                }
                val req = Request.Builder()
                    .url(CallHelper.getBaseUrl() + "/api/account/enter")
                    .post(json.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                // 연결 실패와 거절(NO_ACCOUNT/다른 오류)을 구분한다.
                runCatching {
                    client.newCall(req).execute().use { resp ->
                        val text = resp.body?.string()
                        // A null or non-JSON body becomes an empty object, so every lookup below
                        // falls back to its default. For example, a 502 with an HTML body yields
                        // the generic message with code 502.
                        val body = runCatching { JSONObject(text.orEmpty()) }
                            .getOrDefault(JSONObject())
                        when {
                            // This test comes before isSuccessful so that a 404 with NO_ACCOUNT
                            // becomes NeedsProfile. A 404 with any other error falls to the
                            // failure branch.
                            resp.code == 404 && body.optString("error") == "NO_ACCOUNT" -> NeedsProfile
                            !resp.isSuccessful -> {
                                EventLog.log(applicationContext, "가입 실패 ${resp.code} ${body.optString("error")}")
                                FailureResult(when (body.optString("error")) {
                                    "BAD_SIGN_IN" -> "로그인을 확인하지 못했어요. 다시 로그인해 주세요."
                                    "CONSENT_REQUIRED" -> "약관에 모두 동의해야 시작할 수 있어요."
                                    "TOO_MANY_DEVICES" -> "이 계정으로 등록된 폰이 너무 많아요. 가족 관리에서 안 쓰는 폰을 정리해 주세요."
                                    else -> "시작하지 못했어요 (${resp.code})"
                                })
                            }
                            // Only reached on a successful status. A missing members array gives
                            // an empty list, non-object entries are skipped, and absent fields
                            // become empty strings or false.
                            body.optBoolean("choose") -> {
                                val arr = body.optJSONArray("members")
                                PeopleChoice((0 until (arr?.length() ?: 0)).mapNotNull { i ->
                                    val o = arr?.optJSONObject(i)
                                    if (arr == null || o == null) null else Person(o.optString("memberId"), o.optString("name"), o.optBoolean("self"))
                                })
                            }
                            else -> {
                                val deviceId = body.optString("deviceId")
                                val token = body.optString("token")
                                val memberId = body.optString("memberId")
                                // Only deviceId and token are required, so a blank memberId is
                                // still stored.
                                if (deviceId.isBlank() || token.isBlank()) {
                                    FailureResult("서버 응답이 이상해요.")
                                } else {
                                    // Apply makes the values visible in memory at once but writes
                                    // them to disk asynchronously.
                                    applicationContext.applicationContext.getSharedPreferences("myhome-phone", Context.MODE_PRIVATE)
                                        .edit()
                                        .putString("deviceId", deviceId).putString("token", token)
                                        .putString("memberId", memberId)
                                        .putString("displayName", Build.MODEL ?: "폰")
                                        .apply()
                                    EventLog.log(applicationContext, "계정으로 등록: deviceId=$deviceId created=${body.optBoolean("created")}")
                                    PushTokenSync.syncPushToken(applicationContext, "계정 등록")
                                    // Self defaults to true when the response omits it, and
                                    // created defaults to false.
                                    EnteredState(
                                        body.optBoolean("created"),
                                        body.optBoolean("self", true),
                                    )
                                }
                            }
                        }
                    }
                }.getOrElse { e ->
                    EventLog.log(applicationContext, "가입 요청 예외: ${e.message}")
                    FailureResult("서버에 연결할 수 없어요. 인터넷을 확인해 주세요.")
                }.let {
                    // Every outcome, including the connection failure caught below, is handed to
                    // the UI thread with the activity.
                    activity.runOnUiThread(TaskRunnable(14, it, activity))
                }
            }
        }
        return res
    }
}
