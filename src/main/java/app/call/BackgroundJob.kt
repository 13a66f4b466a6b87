/*
 * Runs one job chosen by an integer kind, using two untyped inputs that each branch casts to the
 * types it expects, so a caller must pair the kind with matching arguments or the cast throws
 * ClassCastException. Four branches make blocking HTTP calls. The call-history fetch stores its
 * list in CallNotifier, the invite preview and account deletion pass their results to the UI
 * thread through SignalingTask and TaskRunnable, and the fallback version check saves into the
 * "update" preferences and may fire a callback. Other branches finish a sign-in, show a
 * confirmation dialog or query battery optimization. Every branch yields Unit except kind 3, which
 * yields a Boolean.
 */
package app.call

import android.app.AlertDialog
import android.content.Context
import android.os.PowerManager
import com.elvevex.myhomephone.EnrollActivity
import com.elvevex.myhomephone.ParentSignInActivity
import com.elvevex.myhomephone.ReadyActivity
import com.elvevex.myhomephone.SettingsActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import app.call.signaling.SignalingTask
import app.dispatch.TaskRunnable
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern

/** A unit of work; [kind] selects the task, [first] and [second] carry its inputs. */
class BackgroundJob(private val kind: Int, private val first: Any, private val second: Any) :
    () -> Any? {

    /**
     * Shortcut for the invite-preview job: kind 1, with the activity as the first input and the
     * token as the second.
     */
    constructor(token: String, activity: EnrollActivity) : this(1, activity, token)

    override operator fun invoke(): Any? {
        return when (kind) {
            // Fetches call history using the device id and token headers; execute() blocks, so
            // this kind needs a background thread.
            0 -> {
                val ctx = first as Context
                val label = second as String
                try {
                    val req = Request.Builder()
                        .url(CallHelper.getBaseUrl() + "/api/calls")
                        .addHeader("x-device-id", CallHelper.getDeviceId(ctx))
                        .addHeader("x-device-token", CallHelper.getAuthToken(ctx))
                        .build()
                    // use closes the response on every path, including the early return below.
                    CallNotifier.client.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) {
                            // On a non-2xx status only the code is logged, and CallNotifier.calls
                            // keeps its previous list.
                            EventLog.log(ctx, "통화 내역 실패 (HTTP " + resp.code + ")")
                        } else {
                            val text = resp.body?.string() ?: ""
                            // If "calls" is missing or is not an array, return@use leaves the
                            // block without replacing the list or logging a count.
                            val arr: JSONArray =
                                JSONObject(text).optJSONArray("calls") ?: return@use
                            val list = mutableListOf<CallRecord>()
                            val until = 0 until arr.length()
                            for (i in until) {
                                // Entries that are not JSON objects are skipped instead of failing
                                // the whole list.
                                val o: JSONObject = arr.optJSONObject(i) ?: continue
                                // isNull is true for both an absent key and JSON null, so those
                                // fields become null instead of the 0 that optLong would return;
                                // for example {"talkedMs": null} yields talkedMs = null.
                                list.add(
                                    CallRecord(
                                        o.optString("callId"),
                                        o.optLong("startedAt"),
                                        o.optString("direction"),
                                        o.optString("peerName"),
                                        o.optString("peerMemberId"),
                                        if (o.isNull("answeredAfterMs")) null else o.optLong("answeredAfterMs"),
                                        if (o.isNull("talkedMs")) null else o.optLong("talkedMs"),
                                        o.optBoolean("missed", false),
                                        o.optString("reason")
                                    )
                                )
                            }
                            // The new list replaces the old one whole, so an empty "calls" array
                            // clears it. For example, 5 records with 2 missed are logged as 5 with
                            // 2 missed, followed by the label.
                            CallNotifier.calls = list
                            val missed = list.count { r ->
                                r.missed
                            }
                            EventLog.log(
                                ctx,
                                "통화 내역 " + list.size + "건 (부재중 " + missed + ") — " + label
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Any exception, whether from the network or from malformed JSON, is logged
                    // with the caller's label and does not propagate.
                    EventLog.log(ctx, "통화 내역 실패 (" + label + "): " + e.message)
                } finally {
                    // Cleared on every outcome, so the started flag never stays set after a
                    // failed, empty or early-returned fetch.
                    CallNotifier.started = false
                }
                Unit
            }

            1 -> {
                val activity = first as EnrollActivity
                val token = second as String
                val baseUrl = CallHelper.getBaseUrl().trimEnd('/')
                // Network errors, non-2xx responses and bad JSON all become a null preview. SignalingTask
                // is still posted, so the activity always gets a reply.
                val preview: FamilyPreview? = runCatching {
                    val req = Request.Builder()
                        .url(baseUrl + "/api/invites/preview")
                        .post(
                            JSONObject().put("token", token).toString()
                                .toRequestBody("application/json".toMediaType())
                        )
                        .build()
                    InviteApi.client.newCall(req).execute().use { resp ->
                        if (resp.isSuccessful) {
                            val json = JSONObject(
                                resp.body?.string() ?: ""
                            )
                            // familyName and memberName become empty strings when absent, because
                            // optString defaults to "".
                            FamilyPreview(
                                json.optString("familyName"),
                                json.optString("memberName")
                            )
                        } else {
                            null
                        }
                    }
                }.getOrNull()
                activity.runOnUiThread(SignalingTask(activity, token, preview, 11))
                Unit
            }

            2 -> {
                // Unlike kinds 1 and 5, this branch calls into the activity directly on the
                // invoking thread. A self person maps to NoMember, and anyone else maps to
                // ExistingMember carrying their memberId.
                val activity = first as ParentSignInActivity
                val person = second as Person
                val who =
                    if (person.isSelf) NoMember else ExistingMember(person.memberId)
                activity.finishSignIn(null, who)
                Unit
            }

            // Returns the PowerManager result for ReadyActivity's own package: true when the app
            // is exempt from battery optimization.
            3 -> {
                (first as PowerManager).isIgnoringBatteryOptimizations(
                    (second as ReadyActivity).packageName
                )
            }

            4 -> {
                val activity = first as SettingsActivity
                val summary = second as ActionSuccess
                // The success value must be a FamilyState, or the cast throws before any dialog
                // appears. Because this branch shows a dialog, it has to run on the activity's UI
                // thread.
                val familyName = (summary.value as FamilyState).familyName
                // The negative button only dismisses the dialog. The positive one passes
                // familyName to DialogClickListener for the next step.
                AlertDialog.Builder(activity)
                    .setTitle("$familyName 가족을 삭제할까요?")
                    .setMessage("가족 구성원, 등록된 모든 폰, 대화와 통화 기록, 로그인 계정이 모두 삭제됩니다. 아이 폰을 포함해 가족 모두가 더 이상 전화를 걸거나 받을 수 없게 됩니다.\n\n되돌릴 수 없습니다.")
                    .setNegativeButton("취소", null)
                    .setPositiveButton(
                        "계속",
                        DialogClickListener(activity, familyName, 3)
                    )
                    .show()
                Unit
            }

            5 -> {
                val activity = first as SettingsActivity
                val name = second as String
                // The request runs on the calling thread. Only the result is handed to the UI
                // thread through TaskRunnable.
                val result = FamilyApi.withoutPayload(
                    FamilyApi.postAuthenticated(
                        activity,
                        "/api/account/delete",
                        JSONObject().put("confirmName", name)
                    )
                )
                activity.runOnUiThread(TaskRunnable(16, result, activity))
                Unit
            }

            else -> {
                // Version check that reads version.json with 8-second connect and read timeouts.
                // runCatching swallows any failure, including network errors and bad JSON, and in
                // that case nothing is saved and onUpdate is not called.
                val ctx = first as Context
                val onUpdate = second as Function0<*>
                runCatching {
                    val url =
                        URL(CallHelper.getBaseUrl().trimEnd('/') + "/dl/version.json")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.connectTimeout = 8000
                    conn.readTimeout = 8000
                    val reader = BufferedReader(
                        InputStreamReader(conn.inputStream, Charsets.UTF_8),
                        8192
                    )
                    val json = reader.use { JSONObject(it.readText()) }
                    // A missing versionCode reads as 0.
                    val latest = json.optInt("versionCode", 0)
                    // Snapshot of the two CallHelper checks taken before saving, compared later
                    // with a second snapshot taken after the save.
                    val before =
                        Pair(CallHelper.isUpdatePending(ctx), CallHelper.isLatestVersionKnown(ctx))
                    val editor = ctx.getSharedPreferences("update", 0).edit()
                        .putInt("latest", latest)
                        .putString("latestName", json.optString("versionName"))
                    // Only accept a plain APK file name from the server
                    val fileName = json.optString("file")
                    // The name must be the fixed prefix, then letters, digits, underscores or
                    // dots, then ".apk". A name containing "/" is rejected, and an empty string is
                    // stored in its place.
                    val file = if (Pattern.compile("^mandulonglong-[\\w.]+\\.apk$")
                            .matcher(fileName).matches()
                    ) fileName else null
                    editor.putString("file", file ?: "").apply()
                    // Logs only when the server's code is greater than 13, the value the message
                    // also prints.
                    if (latest > 13) {
                        EventLog.log(ctx, "새 버전 있음: " + latest + " (지금 13)")
                    }
                    val after =
                        Pair(CallHelper.isUpdatePending(ctx), CallHelper.isLatestVersionKnown(ctx))
                    // Pair equality compares both flags, so onUpdate runs only when at least one
                    // changed, for example (false,false) before and (true,true) after; an
                    // unchanged state triggers nothing.
                    if (before != after) onUpdate.invoke()
                }
                Unit
            }
        }
    }
}
