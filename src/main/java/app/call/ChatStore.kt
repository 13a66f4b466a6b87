package app.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.dispatch.DispatchTask
import com.elvevex.myhomephone.ChatActivity
import com.ksides.mandulonglong.R
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 모든 멤버와 주고받은 메시지의 저장소(files/chats.json). 이 객체 자체가 잠금이다: 여러 스레드(화면, 허브
 * 소켓, 푸시)가 [messages]를 함께 쓰므로 읽고 고치는 쪽은 synchronized(ChatStore) 안에서 한다.
 */
object ChatStore {
    /** 모든 대화의 메시지. 보내는 중(pending)인 내 메시지도 여기 있다. */
    val messages: MutableList<ChatMessage> = ArrayList()

    /** 지금 화면에 열려 있는 대화의 상대. 열린 대화가 없으면 null이고, 그 상대의 새 메시지는 알림을 띄우지 않는다. */
    @Volatile
    var currentPeer: String? = null

    /** 메시지가 바뀔 때마다 메인 스레드에서 불린다. */
    val listeners: MutableList<() -> Any?> = ArrayList()

    val mainHandler = Handler(Looper.getMainLooper())

    /** 허브에서 받은 메시지 중 가장 늦은 시각. 다시 연결되면 이 시각 뒤의 메시지를 chatSync로 받는다. */
    var lastUpdatedAt = 0L

    private var loaded = false

    /** 파일에서 메시지를 다시 읽는다. */
    fun load(context: Context) {
        synchronized(this) {
            messages.clear()
            lastUpdatedAt = 0L
            val file = File(context.applicationContext.filesDir, "chats.json")
            runCatching {
                if (file.exists()) {
                    val root = JSONObject(file.readText())
                    lastUpdatedAt = root.optLong("lastUpdatedAt")
                    val arr = root.optJSONArray("messages") ?: JSONArray()
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        messages.add(
                            ChatMessage(
                                o.optString("id"), o.optString("peer"), o.optBoolean("mine"),
                                o.optString("kind", "text"), o.optString("body"), o.optLong("at"),
                                o.optBoolean("pending"), o.optString("clientMsgId"),
                            )
                        )
                    }
                }
            }.onFailure { EventLog.log(context, "대화 저장소 읽기 실패: ${it.message}") }
            loaded = true
        }
    }

    /** 이 실행에서 아직 읽지 않았으면 파일에서 읽는다. */
    fun ensureLoaded(context: Context) {
        synchronized(this) {
            if (!loaded) load(context)
        }
    }

    /** 메시지를 파일에 쓴다. */
    fun save(context: Context) {
        synchronized(this) {
            val arr = JSONArray()
            for (m in messages) {
                arr.put(
                    JSONObject().put("id", m.id).put("peer", m.peer).put("mine", m.mine)
                        .put("kind", m.kind).put("body", m.body).put("at", m.at)
                        .put("pending", m.pending).put("clientMsgId", m.clientMsgId)
                )
            }
            val root = JSONObject().put("lastUpdatedAt", lastUpdatedAt).put("messages", arr)
            runCatching {
                File(context.applicationContext.filesDir, "chats.json").writeText(root.toString())
            }.onFailure { EventLog.log(context, "대화 저장 실패: ${it.message}") }
        }
    }

    /** [peer]와의 대화를 읽었다: 그 대화의 알림을 지운다. */
    fun markRead(context: Context, peer: String) {
        val nm = context.applicationContext.getSystemService(NotificationManager::class.java) ?: return
        nm.cancel(peer, NOTIFICATION_ID)
    }

    /**
     * 허브(소켓, chatSync)나 푸시로 온 메시지 한 통을 넣는다. [peer]는 대화 상대다(받은 메시지면 보낸 멤버, 내가
     * 보낸 메시지면 받는 멤버). 같은 [id]가 이미 있으면 무시한다. 내가 보낸 메시지가 허브에서 돌아오면(확인)
     * [clientMsgId]가 같은 보내는 중 메시지를 보낸 메시지로 바꾼다. 열려 있지 않은 대화에 온 메시지는 알림으로 띄운다.
     */
    fun notifyIncoming(
        context: Context,
        id: String,
        peer: String,
        mine: Boolean,
        kind: String,
        body: String,
        at: Long,
        clientMsgId: String,
        fromMemberName: String,
    ) {
        synchronized(this) {
            ensureLoaded(context)
            val pendingIndex = if (clientMsgId.isEmpty()) -1 else messages.indexOfFirst { it.pending && it.clientMsgId == clientMsgId }
            if (pendingIndex < 0 && id.isNotEmpty() && messages.any { it.id == id }) return
            // 확인된 메시지는 보내는 중이던 그 대화에 남는다.
            val conversation = if (pendingIndex >= 0) messages[pendingIndex].peer else peer
            val message = ChatMessage(id.ifEmpty { clientMsgId }, conversation, mine, kind, body, at, false, clientMsgId)
            if (pendingIndex >= 0) messages[pendingIndex] = message else messages.add(message)
            if (at > lastUpdatedAt) lastUpdatedAt = at
            save(context)
        }
        mainHandler.post(DispatchTask(3))
        if (!mine && peer != currentPeer) showNotification(context, peer, fromMemberName, kind, body)
    }

    private fun showNotification(context: Context, peer: String, fromMemberName: String, kind: String, body: String) {
        val app = context.applicationContext
        val nm = app.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel("chat", "대화", NotificationManager.IMPORTANCE_DEFAULT))
        // 푸시에 이름이 없으면 명단에서 찾는다.
        val name = fromMemberName.ifEmpty {
            CallHelper.loadRoster(app)?.firstOrNull { it.memberId == peer }?.displayName().orEmpty()
        }
        val open = PendingIntent.getActivity(
            app,
            peer.hashCode(),
            Intent(app, ChatActivity::class.java)
                .putExtra("peer", peer)
                .putExtra("name", name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(app, "chat")
            .setSmallIcon(R.drawable.ic_stat_call)
            .setContentTitle(name.ifEmpty { "새 메시지" })
            .setContentText(if (kind == "sticker") "스티커" else body)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        nm.notify(peer, NOTIFICATION_ID, notification)
    }

    private const val NOTIFICATION_ID = 30
}
