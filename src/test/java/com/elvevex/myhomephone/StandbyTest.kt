/*
 * Robolectric tests of StandbyService against a TestHub, covering registration, chat sync,
 * reconnect timing, network changes and revocation. Each test enrolls the phone through the hub
 * first, then starts the service either through hub.startStandby or from the intent the app itself
 * started. The service's socket work runs off the main thread, so tests alternate idling the main
 * looper with polling through waitUntil. Checks go through the static call snapshot, the shared
 * preferences, the saved roster and the text of notification 1.
 */
package com.elvevex.myhomephone

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.EditText
import app.call.CallHelper
import app.call.ChatStore
import com.ksides.mandulonglong.R
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class StandbyTest {
    private val hub = TestHub()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds only the service built by runStarted; a service from hub.startStandby is tracked and
     * destroyed by the hub itself.
     */
    private var own: ServiceController<StandbyService>? = null

    /**
     * Destroys this test's own service first, then hub.stop destroys any startStandby service and
     * shuts the server.
     */
    @After fun stop() {
        own?.destroy()
        hub.stop()
    }

    /**
     * Fails with a NullPointerException when the service has published no snapshot.
     */
    private fun snapshot() = StandbyService.currentCallSnapshot()!!

    /**
     * Null when notification 1 is not posted, as the revocation test expects once the service has
     * stopped.
     */
    private fun standbyText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1)?.extras?.getCharSequence("android.text")?.toString()

    /** Runs the service from the intent the app last started it with, as Android would. */
    private fun runStarted(): StandbyService {
        // Drains every queued start and keeps the newest; last() throws if the app started
        // nothing.
        val intent = generateSequence { shadowOf(app).nextStartedService }.last()
        own = Robolectric.buildService(StandbyService::class.java, intent).create().startCommand(0, 1)
        return own!!.get()
    }

    /**
     * Moves the main looper's clock ahead and runs delayed messages due by then, such as retry
     * timers, without real waiting.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun registersSyncsChatsShowsTheMembersAndRefreshesIce() {
        val mom = hub.enrollDevice("엄마").connect()
        hub.enrollApp("서연")
        val service = hub.startStandby()
        val deviceId = TestHub.prefs().getString("deviceId", "")!!
        TestHub.waitUntil("chat history") { hub.server.sent(deviceId).any { it.getString("type") == "chatHistory" } }
        assertEquals(listOf(mom.memberId), service.members.map { it.memberId })
        assertTrue(service.members.single().online)
        assertEquals(listOf("엄마"), CallHelper.loadRoster(app)!!.map { it.name })
        assertEquals("연결됨", standbyText())

        val dad = hub.addMember("아빠")
        TestHub.waitUntil("new member shown") { service.members.any { it.memberId == dad } }
        assertEquals(setOf("엄마", "아빠"), CallHelper.loadRoster(app)!!.map { it.name }.toSet())

        TestHub.waitUntil("ICE servers refreshed") { TestHub.prefs().getLong("iceServersAt", 0L) > 0L }
        assertTrue(TestHub.prefs().getString("iceServers", "")!!.contains("stun:"))
    }

    @Test fun chatWrittenBeforeTheSocketOpensIsSentOnOpen() {
        val mom = hub.enrollDevice("엄마").connect()
        hub.enrollApp("하은")
        shadowOf(app).clearStartedServices()
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra("peer", mom.memberId)).setup().get()
        chat.findViewById<EditText>(R.id.chatInput).setText("밥 먹었어?")
        chat.findViewById<android.view.View>(R.id.chatSend).performClick()
        // Still pending because no service or socket runs yet; started services were cleared
        // above, so runStarted uses the start this send caused.
        assertTrue(synchronized(ChatStore) { ChatStore.messages.single { it.body == "밥 먹었어?" }.pending })

        runStarted()
        assertEquals("밥 먹었어?", mom.await("chat").getString("body"))
        TestHub.waitUntil("acknowledged") {
            synchronized(ChatStore) { ChatStore.messages.single { it.body == "밥 먹었어?" }.pending.not() }
        }
    }

    @Test fun duplicateConnectionIsRetriedAfterFiveSeconds() {
        hub.enrollApp("지우")
        hub.startStandby()
        val prefs = TestHub.prefs()
        // The same phone registering from elsewhere makes the hub drop this socket with 4001.
        hub.Device(prefs.getString("deviceId", "")!!, prefs.getString("token", "")!!, prefs.getString("memberId", "")!!)
            .connect()
        TestHub.waitUntil("dropped") { !snapshot().connected }
        assertEquals("끊김 — 재연결 중", standbyText())
        // At 4,500 ms of looper time, plus real time for background threads, the retry must not
        // have fired yet.
        idleFor(4_500)
        Thread.sleep(300)
        TestHub.idleMain()
        assertFalse(snapshot().connected)
        // The extra 500 ms reaches the five-second retry, so connectCount becomes 2: the first
        // connection plus the retry.
        idleFor(500)
        TestHub.waitUntil("reconnected") { snapshot().connected }
        assertEquals(2, snapshot().connectCount)
        assertEquals("연결됨", standbyText())
    }

    @Test fun unreachableHubIsRetriedWithDoublingWaits() {
        hub.enrollApp("도현")
        // Port 0 picks a free port, and use closes the socket, so nothing listens there and every
        // connect fails.
        val dead = ServerSocket(0).use { it.localPort }
        System.setProperty("myhome.baseUrl", "http://localhost:$dead")
        shadowOf(app).clearStartedServices()
        StandbyService.start(app)
        runStarted()
        TestHub.waitUntil("first failure") { snapshot().disconnectCount == 1 }
        // The clock may have moved a little since the first retry was set, hence the 250 ms margin.
        for ((wait, failures) in listOf(1_000L to 2, 2_000L to 3, 4_000L to 4)) {
            idleFor(wait - 250)
            Thread.sleep(200)
            TestHub.idleMain()
            assertEquals(failures - 1, snapshot().disconnectCount)
            idleFor(250)
            TestHub.waitUntil("failure $failures") { snapshot().disconnectCount == failures }
        }
        // The next wait in the doubling series is 8,000 ms, so advancing that far lets the retry
        // reach the restored hub.
        System.setProperty("myhome.baseUrl", hub.url)
        idleFor(8_000)
        TestHub.waitUntil("connected once the hub is back") { snapshot().connected }
    }

    @Test fun networkChangeReconnectsAtOnce() {
        hub.enrollApp("유나")
        val service = hub.startStandby()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val callback = shadowOf(cm).networkCallbacks.single()
        val wifi = ShadowNetwork.newInstance(1)
        callback.onAvailable(wifi)
        val socket = service.socket!!.socket
        // The same network reported again must keep the existing socket; only a network with a
        // different id replaces it.
        callback.onAvailable(wifi)
        assertSame(socket, service.socket!!.socket)

        callback.onAvailable(ShadowNetwork.newInstance(2))
        assertNotSame(socket, service.socket!!.socket)
        TestHub.waitUntil("registered again") { snapshot().connected && snapshot().connectCount >= 2 }
    }

    @Test fun revokedPhoneStopsAndForgetsItsRegistration() {
        val grandma = hub.enrollDevice("할머니")
        // Making grandma a head gives her device's own auth the right to delete another member
        // below.
        hub.post("/api/admin/devices/promote", JSONObject().put("auth", JSONObject().put("password", hub.adminPassword))
            .put("deviceId", grandma.deviceId).put("isAdmin", true))
        val me = hub.enrollApp("민서")
        val service = hub.startStandby()
        hub.post("/api/family/members/delete", JSONObject()
            .put("auth", JSONObject().put("deviceId", grandma.deviceId).put("token", grandma.token)).put("memberId", me))
        TestHub.waitUntil("stopped") { shadowOf(service).isStoppedBySelf }
        assertFalse(CallHelper.isRegistered(app))
        assertFalse(TestHub.prefs().getBoolean("standbyEnabled", true))
        assertTrue(snapshot().fatalError.isNotEmpty())
        assertNull(standbyText())
        // A full minute of looper time lets any leftover retry timer run; connectCount staying 1
        // shows the service never reconnected.
        idleFor(60_000)
        assertFalse(service.socket!!.running.get())
        assertEquals(1, snapshot().connectCount)
    }
}
