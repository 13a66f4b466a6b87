/*
 * Feeds RemoteMessage bundles to PushService the way the platform delivers them, then checks what
 * each push type does: call, deviceStale, chat and settings. The checks cover service starts,
 * notifications, ChatStore contents and prefs. One PushService is created per test and shared by
 * the helpers. enrollWithToken registers the phone and waits until its token reaches the hub, so
 * the hub has a target for pushes; pushesForThisPhone then reads what the hub queued for this
 * device. A shadow of TileService lets the quick settings tile launch its target inside the test.
 */
package com.elvevex.myhomephone

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.view.View
import android.widget.FrameLayout
import app.call.ChatStore
import app.call.EventLog
import com.google.firebase.messaging.RemoteMessage
import com.ksides.mandulonglong.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val hub = TestHub()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow is kept for the whole test, so every assertion sees all notifications posted
     * since setup.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val push = Robolectric.buildService(PushService::class.java).create().get()
    /**
     * Only the ringing test sets this, so that stop can destroy the StandbyService it built. In
     * every other test it is null and the destroy call is skipped.
     */
    private var ringing: ServiceController<StandbyService>? = null

    @After fun stop() {
        ringing?.destroy()
        hub.stop()
    }

    /** Hands the push to PushService as Android does. */
    private fun deliver(data: Map<String, String>, priority: String = "high") =
        push.onMessageReceived(RemoteMessage(Bundle().apply {
            data.forEach { (key, value) -> putString(key, value) }
            // Both priority keys get the same value. The default is high; the chat and settings
            // tests pass normal.
            putString("google.delivered_priority", priority)
            putString("google.original_priority", priority)
        }))

    /** Enrols this phone and gives it a push token, which the app syncs to the hub; returns its memberId. */
    private fun enrollWithToken(name: String): String {
        val memberId = hub.enrollApp(name)
        // onNewToken stores the token in pushToken right away. pushTokenSynced only matches after
        // a later sync with the hub, and that second step is what the wait covers.
        push.onNewToken("fcm-$name")
        assertEquals("fcm-$name", TestHub.prefs().getString("pushToken", ""))
        TestHub.waitUntil("token synced") { TestHub.prefs().getString("pushTokenSynced", "") == "fcm-$name" }
        return memberId
    }

    /**
     * Reads the pushes the hub recorded for this phone's deviceId. The tests call single() on the
     * result, which also asserts that exactly one push was sent.
     */
    private fun pushesForThisPhone() = hub.server.pushes(TestHub.prefs().getString("deviceId", "")!!)

    @Test fun callPushMakesTheStandbyServiceRing() {
        val me = enrollWithToken("도윤")
        val dad = hub.enrollDevice("아빠").connect()
        dad.send("call", JSONObject().put("toMemberId", me))
        val callId = dad.await("calling").getString("callId")
        // Clears the service starts made during enrolment, so the next start seen is the one the
        // push caused.
        shadowOf(app).clearStartedServices()
        deliver(pushesForThisPhone().single())

        val started = shadowOf(app).nextStartedService
        assertEquals("com.elvevex.myhomephone.PUSH_RING", started.action)
        // The service is built from the started intent itself, so it sees the PUSH_RING action and
        // its extras.
        ringing = Robolectric.buildService(StandbyService::class.java, started).create().startCommand(0, 1)
        // currentCallSnapshot is a static view of the service's call. Here it must be ringing with
        // the hub's callId and the caller's name, with notification 2 posted.
        assertEquals(callId, StandbyService.currentCallSnapshot()!!.ringingCallId)
        assertEquals("아빠", StandbyService.currentCallSnapshot()!!.peerName)
        assertNotNull(notifications.getNotification(2))
    }

    @Test fun staleCallAndDeviceStalePushesRingNothing() {
        val now = System.currentTimeMillis()
        // A call whose sentAt is 100 seconds old is dropped, and so is a call with no callId.
        // deviceStale only writes to the log. So nothing starts and no notification is posted.
        deliver(mapOf("type" to "call", "callId" to "c-old", "fromMemberName" to "아빠", "sentAt" to "${now - 100_000}"))
        deliver(mapOf("type" to "call", "fromMemberName" to "아빠", "sentAt" to "$now"))
        deliver(mapOf("type" to "deviceStale", "deviceName" to "할머니 폰", "minutes" to "30", "deviceId" to "d1"))
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(notifications.allNotifications.isEmpty())
        // The deviceStale push's device name and minutes appear in the recent log as 할머니 폰 30분.
        assertTrue(EventLog.readRecentLog(app, 5).contains("할머니 폰 30분"))

        // A call 80 seconds old still starts the service. The age cutoff therefore lies between 80
        // and 100 seconds after sentAt.
        deliver(mapOf("type" to "call", "callId" to "c-late", "fromMemberName" to "아빠", "sentAt" to "${now - 80_000}"))
        assertEquals("c-late", shadowOf(app).nextStartedService.getStringExtra("callId"))
    }

    @Test fun chatPushLandsInTheChatStore() {
        val me = enrollWithToken("예준")
        val mom = hub.enrollDevice("엄마").connect()
        mom.send("chatSend", JSONObject().put("toMemberId", me).put("kind", "text").put("body", "저녁 뭐 먹을래?")
            .put("clientMsgId", "m-예준"))
        // Waiting for chatAck means the hub has accepted the message, and so has queued the push,
        // before pushesForThisPhone reads it.
        mom.await("chatAck")
        deliver(pushesForThisPhone().single(), "normal")

        // single fails whether the body was stored zero times or more than once, so a duplicate
        // insert is caught too.
        val stored = synchronized(ChatStore) { ChatStore.messages.single { it.body == "저녁 뭐 먹을래?" } }
        assertEquals(mom.memberId, stored.peer)
        assertFalse(stored.mine)
        // The chat notification is tagged with the sender's memberId, has id 30, and carries the
        // sender's name as its title.
        assertEquals("엄마", notifications.getNotification(mom.memberId, 30).extras.getString("android.title"))
    }

    @Test fun settingsPushTurnsTheLockScreenQuickDialOnAndOffAndBootRestoresIt() {
        hub.enrollApp("할아버지")
        // Four members are added, but the quick dial shows three faces, taken from the first three
        // added.
        listOf("엄마", "아빠", "누나", "형").forEach { hub.addMember(it) }
        hub.startStandby()
        deliver(mapOf("type" to "settings", "lockDial" to "1"), "normal")
        assertTrue(TestHub.prefs().getBoolean("lockDial", false))
        // Applying the notification's RemoteViews into a FrameLayout inflates real views, so the
        // faces and the description can be checked.
        val dial = notifications.getNotification(40)!!.contentView.apply(app, FrameLayout(app))
        listOf(R.id.face0, R.id.face1, R.id.face2).forEach { assertEquals(View.VISIBLE, dial.findViewById<View>(it).visibility) }
        assertEquals("전화 걸기: 엄마, 아빠, 누나", dial.findViewById<View>(R.id.mascot).contentDescription)

        // A reboot clears notifications; the boot broadcast logs and puts the quick dial back.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // idleMain runs the boot receiver on the main looper before its log entry and the reposted
        // notification are checked.
        TestHub.idleMain()
        assertTrue(EventLog.readRecentLog(app, 20).contains(Intent.ACTION_BOOT_COMPLETED))
        assertNotNull(notifications.getNotification(40))

        deliver(mapOf("type" to "settings", "lockDial" to "0"), "normal")
        assertFalse(TestHub.prefs().getBoolean("lockDial", true))
        assertNull(notifications.getNotification(40))
    }

    /** Stands in for the system UI that hosts a tile: it launches what the tile hands it. */
    @Implements(TileService::class)
    class TileHost : ShadowTileService() {
        /**
         * Shadowed only on API 34 and up. Sending the PendingIntent starts its target the way the
         * hosting system UI would.
         */
        @Implementation(minSdk = 34)
        protected fun startActivityAndCollapse(pendingIntent: PendingIntent) = pendingIntent.send()
    }

    /**
     * Before enrolment the tile is unavailable, and a click starts no activity.
     */
    @Config(shadows = [TileHost::class])
    @Test fun tileIsActiveOnlyOnARegisteredPhoneAndOpensHome() {
        val tile = Robolectric.buildService(CallTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_UNAVAILABLE, tile.qsTile.state)
        tile.onClick()
        assertNull(shadowOf(app).nextStartedActivity)

        hub.enrollApp("소율")
        // Clears the activity starts made during enrolment, so the next one seen comes from the
        // tile.
        shadowOf(app).clearNextStartedActivities()
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
