package com.elvevex.myhomephone

import android.content.Context
import android.os.Looper
import hub.HubServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The hub replacement for one test, with the app pointed at it, and what tests do against it. */
class TestHub(val adminPassword: String = "pw-1234", familyName: String = "우리집") {
    val server = HubServer()
    val url = server.start()
    val familyId = server.seedFamily(familyName, adminPassword)
    private val http = OkHttpClient()

    init {
        System.setProperty("myhome.baseUrl", url)
    }

    fun stop() = server.shutdown()

    /** POSTs a JSON body to the hub and returns the answer's body (any status). */
    fun post(path: String, body: JSONObject): JSONObject =
        http.newCall(Request.Builder().url(url + path)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build())
            .execute().use { JSONObject(it.body!!.string()) }

    /** Makes a member through the admin API; returns its memberId. */
    fun addMember(name: String): String = post("/api/admin/members/create",
        JSONObject().put("auth", JSONObject().put("password", adminPassword)).put("name", name))
        .getJSONObject("member").getString("memberId")

    /** A fresh invite of [memberId]: (6-digit code, 64-hex link token). */
    fun invite(memberId: String): Pair<String, String> = post("/api/admin/invites/create",
        JSONObject().put("auth", JSONObject().put("password", adminPassword)).put("memberId", memberId))
        .getJSONObject("invite").let { it.getString("code") to it.getString("token") }

    /** Registers a device for a new member as the app does, by redeeming its invite code. */
    fun enrollDevice(name: String): Device {
        val memberId = addMember(name)
        val answer = post("/api/invites/redeem", JSONObject().put("code", invite(memberId).first)
            .put("displayName", "$name 폰").put("pushToken", ""))
        return Device(answer.getString("deviceId"), answer.getString("token"), answer.getString("memberId"))
    }

    /** Another phone of the family, speaking the app's hub protocol over its own socket. */
    inner class Device(val deviceId: String, val token: String, val memberId: String) {
        val received = LinkedBlockingQueue<JSONObject>()
        private var socket: WebSocket? = null

        fun connect(): Device {
            socket = http.newWebSocket(Request.Builder().url(url.replace("http", "ws") + "/api/hub/socket").build(),
                object : WebSocketListener() {
                    override fun onMessage(webSocket: WebSocket, text: String) { received.add(JSONObject(text)) }
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        send("register", JSONObject().put("deviceId", deviceId).put("token", token)
                            .put("standbyMode", "socket").put("pushToken", "").put("client", "test"))
                    }
                })
            await("registered")
            return this
        }

        fun send(type: String, body: JSONObject = JSONObject()) {
            socket!!.send(body.put("type", type).put("v", 3).put("requestId", "t" + System.nanoTime()).toString())
        }

        /** Waits for the next message of [type], idling the app's main thread meanwhile. */
        fun await(type: String, timeoutMs: Long = 10_000): JSONObject {
            val end = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < end) {
                idleMain()
                val m = received.poll(20, TimeUnit.MILLISECONDS) ?: continue
                if (m.optString("type") == type) return m
            }
            fail("no '$type' reached device $deviceId")
            throw AssertionError()
        }

        fun close() { socket?.close(1000, null) }
    }

    companion object {
        fun prefs(): android.content.SharedPreferences =
            RuntimeEnvironment.getApplication().getSharedPreferences("myhome-phone", Context.MODE_PRIVATE)

        fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

        /** Runs the app's main thread until [done] holds, while its background threads work. */
        fun waitUntil(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < end) {
                idleMain()
                if (done()) return
                Thread.sleep(10)
            }
            fail("timed out waiting for: $what")
        }
    }
}
