/*
 * Fetches the ICE server list from the backend's /api/ice endpoint, authenticated by the device id
 * and token headers, and turns its JSON into WebRTC IceServer objects through parseIceServers.
 * refresh blocks the calling thread on a synchronous OkHttp call. Only a non-empty parsed list
 * replaces the volatile iceServers field, and it is also saved as the raw body with a timestamp in
 * the "myhome-phone" preferences.
 */
package app.call

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.webrtc.PeerConnection
import java.util.concurrent.TimeUnit

/** ICE 서버 목록. 기본은 STUN 하나, 서버에서 받으면 그 목록. */
object IceServerConfig {

    /**
     * The call timeout covers the whole exchange, including reading the body, so refresh waits at
     * most about 10 seconds on the network.
     */
    val httpClient = OkHttpClient.Builder()
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    /** 최근 가져온 ICE 서버 목록. refresh 전엔 null. */
    @Volatile
    var iceServers: List<PeerConnection.IceServer>? = null

    /** 기본 STUN 서버만 담은 목록. */
    val defaultIceServers: List<PeerConnection.IceServer> =
        listOf(PeerConnection.IceServer.builder(listOf("stun:stun.cloudflare.com:3478")).createIceServer())

    @JvmStatic
    fun refresh(context: Context) {
        val request = Request.Builder()
            .url("${CallHelper.getBaseUrl()}/api/ice")
            .header("x-device-id", CallHelper.getDeviceId(context))
            .header("x-device-token", CallHelper.getAuthToken(context))
            .build()

        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                EventLog.log(context, "ICE 갱신 실패 (HTTP ${response.code}), 이전 목록 유지")
                // Returning here leaves iceServers and the stored preferences untouched, and use
                // still closes the response.
                return
            }
            val body = response.body?.string().orEmpty()
            // A missing body becomes an empty string, which JSONObject rejects with a
            // JSONException that refresh does not catch.
            val json = JSONObject(body)
            val servers = parseIceServers(context, json)
            // An empty result keeps the previous list, but the TURN status below is still logged.
            if (servers.isNotEmpty()) {
                iceServers = servers
                context.applicationContext.getSharedPreferences("myhome-phone", Context.MODE_PRIVATE)
                    .edit()
                    .putString("iceServers", body)
                    .putLong("iceServersAt", System.currentTimeMillis())
                    .apply()
            }

            // A response without a "turn" field counts as "off" and is logged as STUN only.
            val status = json.optString("turn", "off")
            when (status) {
                "on" -> EventLog.log(context, "ICE 갱신됨 (TURN 사용 가능, ${servers.size}개)")
                "failed" -> {
                    EventLog.log(
                        context,
                        "!! ice-degraded: TURN이 켜졌는데 오지 않았다 — ${json.optString("turnError", "이유 없음")}",
                    )
                }
                else -> EventLog.log(context, "ICE 갱신됨 (STUN만, ${servers.size}개)")
            }
        }
    }

    /** 서버가 내려준 iceServers JSON 배열 → STUN/TURN 목록. 빈 원소는 걸러낸다. */
    fun parseIceServers(context: Context, json: JSONObject): List<PeerConnection.IceServer> {
        val array = json.optJSONArray("iceServers") ?: return emptyList()
        val result = mutableListOf<PeerConnection.IceServer>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            // urls may be an array or a single string, and empty entries in an array are dropped.
            val urls = item.optJSONArray("urls")?.let { urlsArray ->
                buildList {
                    for (j in 0 until urlsArray.length()) {
                        urlsArray.optString(j)?.takeIf { it.isNotEmpty() }?.let { add(it) }
                    }
                }
            } ?: run {
                val single = item.optString("urls", "")
                if (single.isEmpty()) return@run emptyList()
                EventLog.log(context, "!! 계약 위반: urls가 배열이 아니라 문자열이다")
                listOf(single)
            }
            // An entry with no usable URL is skipped entirely, so it adds no server.
            if (urls.isEmpty()) continue

            val username = item.optString("username", "")
            val credential = item.optString("credential", "")
            // For example, credential "x" with urls ["turn:a", "stun:b"] logs the warning, but the
            // entry is still added.
            if (credential.isNotEmpty() && urls.any { it.startsWith("stun:") }) {
                EventLog.log(context, "!! 계약 위반: 자격증명 항목에 stun URL이 섞여 있다")
            }

            result.add(
                PeerConnection.IceServer.builder(urls)
                    .setUsername(username)
                    .setPassword(credential)
                    .createIceServer(),
            )
        }
        return result
    }
}
