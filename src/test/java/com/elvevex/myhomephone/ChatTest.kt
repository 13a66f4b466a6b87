/*
 * Robolectric tests of family chat between this app and devices enrolled on TestHub, covering
 * socket delivery both ways, sending while offline, push notifications, duplicate delivery,
 * ordering by day, and the call button. rows flattens each LinearLayout row of the chat list into
 * its views' texts joined by "|", with any image shown as a sticker marker, so a row's order tells
 * sent messages from received ones. pushChat feeds PushService a RemoteMessage built from chat
 * fields, as a push would arrive. Notifications are looked up by the sender's memberId as tag and
 * id 30.
 */
package com.elvevex.myhomephone

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.ksides.mandulonglong.R
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
class ChatTest {
    private val hub = TestHub()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the notification manager, used to look up posted notifications by tag and id.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Every opened chat screen is closed in stop before the hub stops.
     */
    private val screens = ArrayList<ActivityController<*>>()

    @After fun stop() {
        screens.forEach { it.close() }
        hub.stop()
    }

    private fun openChat(intent: Intent): ChatActivity =
        Robolectric.buildActivity(ChatActivity::class.java, intent).setup().also { screens.add(it) }.get()

    private fun openChat(peer: String, name: String) =
        openChat(Intent(app, ChatActivity::class.java).putExtra("peer", peer).putExtra("name", name))

    /** The chat's rows (bubble and time or "보내는 중"), as the texts and stickers they show. */
    private fun rows(chat: ChatActivity): List<String> = chat.findViewById<LinearLayout>(R.id.chatList).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<LinearLayout>().map { row ->
            (0 until row.childCount).map { row.getChildAt(it) }
                .joinToString("|") { if (it is ImageView) "스티커" else (it as TextView).text.toString() }
        }
    }

    /**
     * Puts the text in the input and taps send, as a user would.
     */
    private fun type(chat: ChatActivity, text: String) {
        chat.findViewById<EditText>(R.id.chatInput).setText(text)
        chat.findViewById<View>(R.id.chatSend).performClick()
    }

    /**
     * Each call creates a new PushService; the time goes in as a string of epoch millis, and
     * idling the main looper lets the work posted by the push run.
     */
    private fun pushChat(id: String, from: String, name: String, body: String, at: Long) {
        val push = Robolectric.buildService(PushService::class.java).create().get()
        push.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("type", "chat"); putString("id", id); putString("fromMemberId", from)
            putString("fromMemberName", name); putString("kind", "text"); putString("body", body)
            putString("at", at.toString())
        }))
        TestHub.idleMain()
    }

    @Test fun textAndStickerGoBothWays() {
        val me = hub.enrollApp("하준")
        val sister = hub.enrollDevice("누나").connect()
        hub.startStandby()
        val chat = openChat(sister.memberId, "누나")

        type(chat, "밥 먹었어?")
        val text = sister.await("chat")
        // The first message the sister gets carries this app's memberId, kind text and the typed
        // body.
        assertEquals(listOf(me, "text", "밥 먹었어?"), listOf(text.getString("fromMemberId"), text.getString("kind"), text.getString("body")))
        // The first sticker in the strip sends kind sticker with body heart.
        chat.findViewById<ViewGroup>(R.id.stickers).getChildAt(0).performClick()
        val sticker = sister.await("chat")
        assertEquals("sticker" to "heart", sticker.getString("kind") to sticker.getString("body"))

        sister.send("chatSend", JSONObject().put("toMemberId", me).put("kind", "text").put("body", "응!").put("clientMsgId", "s1"))
        sister.send("chatSend", JSONObject().put("toMemberId", me).put("kind", "sticker").put("body", "bear").put("clientMsgId", "s2"))
        // Four rows, none still marked as sending, means both sent messages were confirmed and
        // both replies shown.
        TestHub.waitUntil("both ways shown") { rows(chat).size == 4 && rows(chat).none { "보내는 중" in it } }
        val list = rows(chat)
        // Sent rows end with the body and received rows start with it, so the two directions lay
        // out their views in opposite order.
        assertTrue(list[0].endsWith("|밥 먹었어?") && list[1].endsWith("|스티커"))
        assertTrue(list[2].startsWith("응!|") && list[3].startsWith("스티커|"))
        // An open chat shows no notification for its own member.
        assertNull(notifications.getNotification(sister.memberId, 30))
    }

    @Test fun messageSentWhileTheSocketIsDownIsDeliveredAfterItReconnects() {
        val me = hub.enrollApp("서연")
        val grandpa = hub.enrollDevice("할아버지").connect()
        val service = hub.startStandby()
        val chat = openChat(grandpa.memberId, "할아버지")
        // The hub drops this phone's connection, found by the deviceId in its preferences.
        hub.server.drop(TestHub.prefs().getString("deviceId", "")!!)
        TestHub.waitUntil("socket down") { service.socket?.connected == false }
        // Grandpa's message is sent while this phone is offline, to be fetched after it
        // reconnects.
        grandpa.send("chatSend", JSONObject().put("toMemberId", me).put("body", "어디니").put("clientMsgId", "g1"))

        type(chat, "곧 가요")
        TestHub.idleMain()
        // The unsent message stays as one sending row, and nothing reaches grandpa.
        assertEquals(listOf("보내는 중|곧 가요"), rows(chat))
        assertTrue(grandpa.received.none { it.optString("type") == "chat" })

        // A second of main-looper time lets the reconnect run; the queued message is then sent and
        // the missed one synced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("곧 가요", grandpa.await("chat").getString("body"))
        TestHub.waitUntil("sent and the missed message synced") { rows(chat).size == 2 && rows(chat).none { "보내는 중" in it } }
        assertTrue(rows(chat).any { it.startsWith("어디니|") })
    }

    @Test fun chatPushForAClosedChatPostsANotificationThatOpeningTheChatClears() {
        hub.enrollApp("지우")
        pushChat("p1", "m-aunt", "이모", "주말에 와", System.currentTimeMillis())
        val shown = notifications.getNotification("m-aunt", 30)
        assertNotNull(shown)
        assertEquals("이모", shown.extras.getString("android.title"))
        assertEquals("주말에 와", shown.extras.getCharSequence("android.text").toString())

        // Opening the chat from the notification's saved content intent must show the sender's
        // name from the push.
        val open = shadowOf(shown.contentIntent).savedIntent
        val chat = openChat(open)
        assertEquals("이모", chat.findViewById<TextView>(R.id.chatName).text)
        assertTrue(rows(chat).single().startsWith("주말에 와|"))
        // Opening the chat clears that member's notification.
        assertNull(notifications.getNotification("m-aunt", 30))
    }

    @Test fun aChatDeliveredByBothTheSocketAndAPushIsKeptAndNotifiedOnce() {
        val me = hub.enrollApp("민서")
        val brother = hub.enrollDevice("오빠").connect()
        hub.startStandby()
        brother.send("chatSend", JSONObject().put("toMemberId", me).put("body", "숙제 했어?").put("clientMsgId", "b1"))
        // The ack gives the server id and time, which the push below reuses.
        val ack = brother.await("chatAck")
        TestHub.waitUntil("notified") { notifications.getNotification(brother.memberId, 30) != null }
        // Clearing all notifications makes a second one detectable.
        app.getSystemService(NotificationManager::class.java).cancelAll()

        // The same id arriving by push adds no notification and no second row.
        pushChat(ack.getString("id"), brother.memberId, "오빠", "숙제 했어?", ack.getLong("at"))
        assertNull(notifications.getNotification(brother.memberId, 30))
        assertEquals(1, rows(openChat(brother.memberId, "오빠")).size)
    }

    @Test fun messagesAreSortedAndGroupedByDay() {
        hub.enrollApp("도윤")
        // GregorianCalendar months start at 0, so 4 is May; 23:59 on the 1st and 12:00 on the 2nd
        // fall on different days.
        val today = java.util.GregorianCalendar(2025, 4, 2, 12, 0).timeInMillis
        val yesterday = java.util.GregorianCalendar(2025, 4, 1, 23, 59).timeInMillis
        // Pushed out of order: the middle message first, the oldest second, the newest last.
        pushChat("d2", "m-uncle", "삼촌", "둘", today)
        pushChat("d1", "m-uncle", "삼촌", "하나", yesterday)
        pushChat("d3", "m-uncle", "삼촌", "셋", today + 1)
        val chat = openChat("m-uncle", "삼촌")
        val list = chat.findViewById<LinearLayout>(R.id.chatList)
        // Children that are not rows count as day headers, so the list must read header,
        // yesterday's message, header, then today's two in time order.
        val shown = (0 until list.childCount).map { list.getChildAt(it) }
            .map { if (it is LinearLayout) (it.getChildAt(0) as TextView).text.toString() else "day" }
        assertEquals(listOf("day", "하나", "day", "둘", "셋"), shown)
    }

    @Test fun chatCallButtonCallsThatMember() {
        hub.enrollApp("예준")
        val grandma = hub.enrollDevice("할머니").connect()
        val service = hub.startStandby()
        val chat = openChat(grandma.memberId, "할머니")
        chat.findViewById<View>(R.id.chatCall).performClick()
        // The tap starts both the PLACE_CALL service intent and HomeActivity.
        val place = generateSequence { shadowOf(app).nextStartedService }.first { it.action == "com.elvevex.myhomephone.PLACE_CALL" }
        assertEquals(grandma.memberId, place.getStringExtra("toMemberId"))
        assertEquals(HomeActivity::class.java.name, shadowOf(chat).nextStartedActivity.component?.className)
        // Robolectric only records the start, so the intent is handed to the service by hand.
        service.onStartCommand(place, 0, 2)
        // Grandma's incoming call carries this app's member name as the caller.
        assertEquals("예준", grandma.await("incomingCall").getString("fromMemberName"))
    }
}
