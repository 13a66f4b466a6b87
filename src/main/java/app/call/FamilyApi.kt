/*
 * Talks to the call server's family and friends endpoints over OkHttp, sending every request
 * through postAuthenticated. That method adds the device credentials, posts the JSON body and
 * turns HTTP errors and connection failures into FailedResult, using a message from errorMessage.
 * fetchFamilyState parses the state response into member and friend-group lists. setFriendPaired
 * passes its result through withoutPayload, so callers see only success or failure. Calls use
 * OkHttp's blocking execute on the caller's thread, and they share one client with a 15-second
 * call timeout.
 */
package app.call

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Client for the call server's family and friends endpoints.
 */
object FamilyApi {

  @JvmStatic
  fun fetchFamilyState(context: Context): ActionResult {
    // The cast relies on postAuthenticated building a success only from the parsed response
    // object.
    val data = when (val result = postAuthenticated(context, "/api/family/state", JSONObject())) {
      is FailedResult -> return result
      is ActionSuccess -> result.value as JSONObject
    }
    val memberArray = data.optJSONArray("members") ?: JSONArray()
    // Entries that are not objects are skipped by mapNotNull, and the filter below drops members
    // whose memberId is absent, because optString returns an empty string for a missing key.
    val members = (0 until memberArray.length()).mapNotNull { i ->
      memberArray.optJSONObject(i)?.let { m ->
        val nicknameJson = m.optJSONObject("nicknames")
        val memberId = m.optString("memberId")
        val name = m.optString("name")
        val photoKey = m.optString("photoKey")
        val role = m.optString("role", "member")
        val online = m.optBoolean("online", false)
        val hasDevice = m.optBoolean("hasDevice", false)
        // Each key of the nicknames object maps to its string value, and a missing object gives an
        // empty map.
        val nicknames = nicknameJson?.keys()?.asSequence()
          ?.associateWith { key -> nicknameJson.optString(key) } ?: emptyMap()
        // Absent or null means the member has no lock setting of their own.
        val lockDial = if (m.isNull("lockDial")) null else m.optBoolean("lockDial")
        // A missing invite object gives an empty code, an expiry of 0L and an empty token.
        val inviteCode = m.optJSONObject("invite")?.optString("code") ?: ""
        val inviteExpiresAt = m.optJSONObject("invite")?.optLong("expiresAt") ?: 0L
        val inviteToken = m.optJSONObject("invite")?.optString("token") ?: ""
        Member(
          memberId, name, photoKey, role, online, hasDevice, nicknames,
          inviteCode, inviteExpiresAt, inviteToken, lockDial
        )
      }
    }.filter { it.memberId.isNotEmpty() }
    val familyName = data.optString("familyName")
    val familyLabel = data.optString("familyLabel")
    val friendArray = data.optJSONArray("friends") ?: JSONArray()
    // Friend groups are parsed the same way: non-object entries are skipped, and groups with an
    // empty linkId are filtered out after mapping.
    val friends = (0 until friendArray.length()).mapNotNull { i ->
      friendArray.optJSONObject(i)?.let { group ->
        val friendMemberArray = group.optJSONArray("members") ?: JSONArray()
        val offeredArray = group.optJSONArray("myOffered") ?: JSONArray()
        val pairArray = group.optJSONArray("pairs") ?: JSONArray()
        val linkId = group.optString("linkId")
        val name = group.optString("name")
        val joined = group.optBoolean("joined", false)
        val inviteCode = group.optJSONObject("invite")?.optString("code") ?: ""
        val friendMembers = (0 until friendMemberArray.length()).mapNotNull { x ->
          friendMemberArray.optJSONObject(x)?.let { m ->
            FriendMember(m.optString("memberId"), m.optString("name"), m.optBoolean("offered"))
          }
        }
        // Turning the list into a set collapses repeated member ids.
        val myOffered = (0 until offeredArray.length()).map { x -> offeredArray.optString(x) }.toSet()
        val pairs = (0 until pairArray.length()).mapNotNull { x ->
          pairArray.optJSONObject(x)?.let { item ->
            SidedPair(item.optString("mine"), item.optString("theirs"))
          }
        }
        FriendInfo(linkId, name, joined, inviteCode, ArrayList(friendMembers), myOffered, ArrayList(pairs))
      }
    }.filter { it.linkId.isNotEmpty() }
    return ActionSuccess(FamilyState(members, familyName, familyLabel, friends))
  }

  fun setFriendPaired(
    context: Context, linkId: String, myMemberId: String, theirMemberId: String, on: Boolean
  ): ActionResult = withoutPayload(
    postAuthenticated(context, "/api/family/friends/pair",
      JSONObject().put("linkId", linkId).put("myMemberId", myMemberId)
        .put("theirMemberId", theirMemberId).put("on", on))
  )

  /** POST with the device's `auth` attached; HTTP and connection failures become [FailedResult]. */
  fun postAuthenticated(context: Context, path: String, body: JSONObject): ActionResult {
    // put changes the caller's JSONObject in place and returns it, so the object passed in also
    // gains the auth field.
    val payload = body.put(
      "auth",
      JSONObject().put("deviceId", CallHelper.getDeviceId(context))
        .put("token", CallHelper.getAuthToken(context)),
    )
    // Any exception thrown while building or executing the call, such as an I/O error or the call
    // timeout, is caught here and becomes the fixed connection-failure message below.
    val result = runCatching {
      httpClient.newCall(
        Request.Builder()
          .url("${CallHelper.getBaseUrl()}$path")
          .post(payload.toString().toRequestBody("application/json".toMediaType()))
          .build(),
      ).execute().use { response ->
        val text = response.body?.string()
        // An empty or non-JSON body parses to an empty object, so a failing status still reaches
        // errorMessage with an empty error code. For example, a 500 with an HTML body gives the
        // generic status message.
        val json = runCatching { JSONObject(text ?: "") }.getOrDefault(JSONObject())
        if (response.isSuccessful) {
          ActionSuccess(json)
        } else {
          FailedResult(errorMessage(response.code, json.optString("error")))
        }
      }
    }
    return result.getOrElse { FailedResult("서버에 연결할 수 없어요.") }
  }

  /**
   * Known error codes win whatever the status is. Otherwise a 403 gets the re-registration
   * message, and any other status, such as 500, falls back to a message that includes the number.
   */
  fun errorMessage(status: Int, error: String): String = when (error) {
    "NOT_HEAD" -> "이 폰에는 가족 관리 권한이 없어요. 가장에게 요청하세요."
    "LAST_HEAD" -> "집에 가장이 한 명뿐이라 지금은 할 수 없어요. 다른 사람을 먼저 가장으로 정하세요."
    "BAD_NAME" -> "이름을 확인해 주세요."
    "NOT_OFFERED" -> "그 집 부모님이 아직 그 사람을 연결 가능으로 해 두지 않았어요."
    "NOT_FOUND" -> "그 구성원을 찾을 수 없어요. 새로 고침 해보세요."
    // 403 with an unrecognised code: this device is no longer registered.
    else -> if (status == 403) "이 폰이 더 이상 등록돼 있지 않아요. 다시 등록해야 합니다."
    else "실패했어요 ($status)."
  }

  /** Keeps a failure as it is and drops a success's payload. */
  fun withoutPayload(result: ActionResult): ActionResult = when (result) {
    is FailedResult -> result
    is ActionSuccess -> ActionSuccess(Unit)
  }

  /**
   * A single client serves every request, and callTimeout limits the whole call, reading the body
   * included, to 15 seconds.
   */
  val httpClient = OkHttpClient.Builder()
    .callTimeout(15, TimeUnit.SECONDS)
    .build()
}
