package com.elvevex.myhomephone

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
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

    fun stop() {
        standby?.destroy()
        server.shutdown()
    }

    private var standby: org.robolectric.android.controller.ServiceController<StandbyService>? = null

    /** Enrolls this phone through the app's invite-code screen as a new member [name]; returns its memberId. */
    fun enrollApp(name: String): String {
        val memberId = addMember(name)
        val screen = org.robolectric.Robolectric.buildActivity(EnrollActivity::class.java).setup()
        val activity = screen.get()
        activity.findViewById<android.widget.Button>(com.ksides.mandulonglong.R.id.chooseInvite).performClick()
        activity.findViewById<android.widget.EditText>(com.ksides.mandulonglong.R.id.code).setText(invite(memberId).first)
        activity.findViewById<android.widget.EditText>(com.ksides.mandulonglong.R.id.deviceName).setText("$name 폰")
        activity.findViewById<android.widget.Button>(com.ksides.mandulonglong.R.id.submit).performClick()
        waitUntil("enrolled") { prefs().getString("memberId", "") == memberId }
        screen.close()
        return memberId
    }

    /** Runs the app's standby service (as Android does on its START) until the hub has sent the roster. */
    fun startStandby(): StandbyService {
        val app = RuntimeEnvironment.getApplication()
        standby = org.robolectric.Robolectric.buildService(StandbyService::class.java,
            android.content.Intent(app, StandbyService::class.java).setAction("com.elvevex.myhomephone.START"))
            .create().startCommand(0, 1)
        waitUntil("roster from the hub") { prefs().getString("roster", null) != null }
        return standby!!.get()
    }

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

    /** Like [enrollDevice], then made a head of the family through the admin API. */
    fun enrollHead(name: String): Device = enrollDevice(name).also { promote(it.deviceId) }

    /** Makes the member of [deviceId] a head of the family through the admin API. */
    fun promote(deviceId: String) {
        post("/api/admin/devices/promote", JSONObject().put("auth", JSONObject().put("password", adminPassword))
            .put("deviceId", deviceId).put("isAdmin", true))
    }

    /** Registers a phone by redeeming [code] as the app does (a friend family's code makes its head). */
    fun redeem(code: String, displayName: String): Device = post("/api/invites/redeem",
        JSONObject().put("code", code).put("displayName", displayName).put("pushToken", ""))
        .let { Device(it.getString("deviceId"), it.getString("token"), it.getString("memberId")) }

    /** Another phone of the family, speaking the app's hub protocol over its own socket. */
    inner class Device(val deviceId: String, val token: String, val memberId: String) {
        val received = LinkedBlockingQueue<JSONObject>()
        private var socket: WebSocket? = null

        fun connect(): Device {
            socket = http.newWebSocket(Request.Builder().url(url.replace("http", "ws") + "/api/hub/socket").build(),
                object : WebSocketListener() {
                    override fun onMessage(webSocket: WebSocket, text: String) { received.add(JSONObject(text)) }
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        socket = webSocket // onOpen may run before newWebSocket has returned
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

        /** Makes the app under test this phone: its preferences hold this device's registration. */
        fun useInApp(): Device = also {
            prefs().edit().putString("deviceId", deviceId).putString("token", token).putString("memberId", memberId).commit()
        }

        /** POSTs to the hub as this device (its `auth` attached), as the app's family API does. */
        fun api(path: String, body: JSONObject = JSONObject()): JSONObject =
            post(path, body.put("auth", JSONObject().put("deviceId", deviceId).put("token", token)))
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

/** This view and every view under it. */
fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()
