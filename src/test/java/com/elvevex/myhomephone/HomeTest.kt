/*
 * Tests the home screen under Robolectric against a TestHub, with members enrolled through hub
 * helpers before the activity opens. openHome records each controller in screens so that stop can
 * close every screen and then shut the hub down. The row helpers find roster entries by their
 * content description. deliver takes the start intent the app queued and passes it to
 * StandbyService by hand, because Robolectric only records started services and does not run them.
 * Hub traffic happens asynchronously, so the tests poll with TestHub.waitUntil instead of sleeping
 * for a fixed time.
 */
package com.elvevex.myhomephone

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ksides.mandulonglong.R
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val hub = TestHub()
    private val app = RuntimeEnvironment.getApplication()

    private val screens = ArrayList<ActivityController<*>>()

    @After fun stop() {
        screens.forEach { it.close() }
        hub.stop()
    }

    private fun openHome(): HomeActivity =
        Robolectric.buildActivity(HomeActivity::class.java).setup().also { screens.add(it) }.get()

    /**
     * Only children that have a content description count as member rows, so other children of
     * homeList are left out of the list.
     */
    private fun rows(home: HomeActivity): List<View> = home.findViewById<LinearLayout>(R.id.homeList).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.filter { it.contentDescription != null }
    }

    /**
     * Matches the exact description, the member name followed by 에게 전화. If no row matches, first
     * throws NoSuchElementException and the test fails.
     */
    private fun row(home: HomeActivity, name: String) = rows(home).first { it.contentDescription == "${name}에게 전화" }

    /** Hands the service the intent the app started it with, as Android would. */
    private fun deliver(service: StandbyService, action: String): Intent {
        // Drains the queued start intents in order until one has the wanted action. Intents with
        // other actions are consumed and lost on the way. If none matches, the sequence ends at
        // null and first throws.
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.action == action }
        service.onStartCommand(intent, 0, 2)
        return intent
    }

    @Test fun rosterRowCallsTheMemberAndTheChatChipOpensTheChat() {
        val me = hub.enrollApp("할머니")
        val mom = hub.addMember("엄마")
        val dad = hub.enrollDevice("아빠").connect()
        val service = hub.startStandby()
        val home = openHome()
        // The roster fills asynchronously, so the test waits for both rows before it checks their
        // order.
        TestHub.waitUntil("two members listed") { rows(home).size == 2 }
        // With no messages yet, the expected order is 엄마 before 아빠.
        assertEquals(listOf("엄마에게 전화", "아빠에게 전화"), rows(home).map { it.contentDescription })

        // The member with the latest message comes first.
        dad.send("chatSend", JSONObject().put("toMemberId", me).put("body", "보고 싶어").put("clientMsgId", "c1"))
        TestHub.waitUntil("dad first") { rows(home).first().contentDescription == "아빠에게 전화" }

        // Tapping the row itself, rather than a chip, queues a PLACE_CALL start whose toMemberId
        // is dad. Once the service handles that intent, the hub rings dad's device and names the
        // caller by this phone's enrolled name.
        row(home, "아빠").performClick()
        assertEquals(dad.memberId, deliver(service, "com.elvevex.myhomephone.PLACE_CALL").getStringExtra("toMemberId"))
        assertEquals("할머니", dad.await("incomingCall").getString("fromMemberName"))

        ((row(home, "엄마") as LinearLayout).getChildAt(2)).performClick()
        // Child index 2 of a roster row is the chat chip. Its tap starts ChatActivity with the
        // member id in the peer extra.
        val chat = shadowOf(home).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        assertEquals(mom, chat.getStringExtra("peer"))
    }

    @Test fun lockDialToggleFlipsAndRefreshesTheQuickDialNotification() {
        hub.enrollApp("할아버지")
        hub.addMember("손녀")
        hub.startStandby()
        val home = openHome()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val toggle = home.findViewById<TextView>(R.id.lockDial)
        assertEquals("잠금 전화 끔", toggle.text)
        // The toggle starts off, and no notification with id 40 is posted yet.
        assertNull(nm.getNotification(40))

        // Each tap flips the lockDial preference, relabels the toggle, and posts or cancels
        // notification 40, so two taps return everything to the starting state.
        toggle.performClick()
        assertTrue(TestHub.prefs().getBoolean("lockDial", false))
        assertEquals("잠금 전화 켬", toggle.text)
        assertTrue(nm.getNotification(40) != null)

        toggle.performClick()
        // The default here is true, and at the earlier check it is false, so each assertion proves
        // a value was written, not just that the key was missing.
        assertFalse(TestHub.prefs().getBoolean("lockDial", true))
        assertNull(nm.getNotification(40))
    }

    @Test fun missedCallShowsADismissableNoticeAndTheHistoryCallsBack() {
        hub.enrollApp("이모")
        val uncle = hub.enrollDevice("삼촌").connect()
        hub.startStandby()
        // The call targets this phone's own memberId, which enrollApp stored in prefs.
        uncle.send("call", JSONObject().put("toMemberId", TestHub.prefs().getString("memberId", "")))
        val callId = uncle.await("calling").getString("callId")
        // Hanging up before anyone answers is what leaves the call unanswered for this phone.
        uncle.send("hangup", JSONObject().put("callId", callId))
        val me = TestHub.prefs().getString("deviceId", "")!!
        // Waits until the hub has sent callEnded to this device, so the ended call exists before
        // the home screen opens and asks for it.
        TestHub.waitUntil("call ended") { hub.server.sent(me).any { it.optString("type") == "callEnded" } }

        val home = openHome()
        val notice = home.findViewById<TextView>(R.id.missedCall)
        TestHub.waitUntil("missed-call notice") { notice.visibility == View.VISIBLE }
        assertTrue(notice.text.contains("삼촌"))
        // Tapping the notice hides it and stores the callId under dismissedMissedCall, which marks
        // that call as seen.
        notice.performClick()
        assertEquals(View.GONE, notice.visibility)
        assertEquals(callId, TestHub.prefs().getString("dismissedMissedCall", ""))

        // The calls tab reuses homeList. The newest record sits at index 0, and its text starts
        // with the caller's name, a newline and 부재중.
        home.findViewById<View>(R.id.tabCalls).performClick()
        val list = home.findViewById<LinearLayout>(R.id.homeList)
        val record = list.getChildAt(0) as TextView
        assertTrue(record.text.startsWith("삼촌\n부재중"))
        record.performClick()
        // Tapping a record queues PLACE_CALL to the caller. The test reads it straight from the
        // started-service queue without running the service.
        val callBack = generateSequence { shadowOf(app).nextStartedService }.first { it.action == "com.elvevex.myhomephone.PLACE_CALL" }
        assertEquals(uncle.memberId, callBack.getStringExtra("toMemberId"))
    }

    @Test fun titleHeldFiveSecondsOpensDiagnostics() {
        hub.enrollApp("고모")
        val home = openHome()
        val title = home.findViewById<View>(R.id.title)
        // Both events share one downTime; only the event time of the UP event differs.
        val down = SystemClock.uptimeMillis()
        title.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // This press is released after two seconds and then the looper idles five more seconds. No
        // SetupActivity may start, so releasing the press must cancel the pending timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        title.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(generateSequence { shadowOf(home).nextStartedActivity }.firstOrNull { it.component?.className == SetupActivity::class.java.name })

        // This press is never released. After five seconds the looper's timer alone starts
        // SetupActivity.
        title.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(SetupActivity::class.java.name, shadowOf(home).nextStartedActivity?.component?.className)
    }
}
