package com.elvevex.myhomephone

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.call.CallHelper
import app.call.ChatClickListener
import app.call.ChatMessage
import app.call.ChatStore
import app.call.FaceImageCache
import app.call.IconRenderer
import app.call.ServiceAction
import app.call.SortComparator
import app.dispatch.DispatchTask
import com.ksides.mandulonglong.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 멤버와의 메시지 화면. 입력은 텍스트·스티커이고, 목록에는 날짜가 바뀔 때마다 구분선을 넣는다.
 * @see ChatStore
 */
class ChatActivity : Activity() {
    var messages: List<ChatMessage>? = null
    var peer = ""
    var peerName = ""
    lateinit var chatList: LinearLayout
    lateinit var scrollView: ScrollView
    lateinit var inputField: EditText
    // 채팅방이 열려 있는 동안 저장소에 등록해 두는 리스너.
    val listener = ServiceAction(this, 0)

    // 스택된 채팅방을 닫지 않은 채 다른 멤버의 방으로 갈 수 있으므로, 인텐트가 올 때마다 바인딩한다.
    fun bindIntent(intent: Intent) {
        // A missing "peer" extra becomes "", which makes sendMessage do nothing and matches only
        // messages whose peer is empty.
        peer = intent.getStringExtra("peer").orEmpty()
        // 멤버 목록에서 같은 멤버를 찾는다. 없으면 인텐트의 이름을 쓴다.
        val entry = CallHelper.loadRoster(this)?.firstOrNull { it.memberId == peer }
        // The member list's display name wins over the intent's "name" extra, which is used only
        // when no member has this id.
        peerName = entry?.displayName() ?: intent.getStringExtra("name").orEmpty()
        findViewById<TextView>(R.id.chatName).text = peerName
        // 상단 아바타.
        findViewById<ImageView>(R.id.chatFace).setImageDrawable(
            FaceImageCache.getAvatarDrawable(this, peerName, entry?.photoKey.orEmpty(), dpToPx(40), peer)
        )
        // Without this reset, the equality check in renderMessages could match the old list and
        // skip drawing for the new peer.
        messages = null // 멤버가 바뀌었을 수 있어 변경 감지를 초기화하고 다시 그린다.
        // currentPeer is non-null only between onStart and onStop, so a new intent that arrives
        // while the screen is hidden leaves it null.
        if (ChatStore.currentPeer != null) ChatStore.currentPeer = peer // 보고 있는 대화를 갱신한다.
        renderMessages()
    }

    /**
     * Truncates, e.g. 40dp at density 2.625 gives 105px, and 12dp gives 31px (31.5 truncated).
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    // 저장된 메시지 중 이 대화의 것만 골라 정렬해 그리고, 날짜 구분선을 넣는다. 이전 목록과 같으면
    // 다시 그리지 않고, 끝까지 스크롤한다.
    fun renderMessages() {
        // 저장소는 다른 스레드와 공유하므로 잠근 채 읽는다.
        val next = synchronized(ChatStore) {
            // Reload and filter under the same lock so another thread can't change the list
            // between the two steps.
            ChatStore.load(this)
            ChatStore.messages.filter { it.peer == peer }.sortedWith(SortComparator(2))
        }
        // List equality compares element by element with equals, so any changed field in any
        // message causes a full redraw.
        if (next == messages) return // 변경이 없으면 다시 그리지 않는다.
        messages = next
        // 이 화면에 보이는 메시지는 읽은 것으로 표시한다.
        ChatStore.markRead(this, peer)
        chatList.removeAllViews()

        // 빈 상태: 첫 메시지를 보내도록 안내한다.
        if (next.isEmpty()) {
            val empty = TextView(this).apply {
                text = "스티커를 눌러 인사해 보세요"
                textSize = 14f
                gravity = Gravity.CENTER
                setTextColor(getColor(R.color.ink_faint))
                setPadding(0, dpToPx(40), 0, dpToPx(40))
            }
            chatList.addView(empty)
        }

        var lastDay = ""
        // Formatters are created on each call, so nothing shares a SimpleDateFormat between
        // threads. Both use the default time zone.
        val dayFmt = SimpleDateFormat("M월 d일", Locale.KOREA)
        val timeFmt = SimpleDateFormat("a h:mm", Locale.KOREA)
        for (m in next) {
            val day = dayFmt.format(Date(m.at))
            // The divider depends only on the formatted "month day" text, so it relies on the list
            // being sorted by time.
            if (day != lastDay) {
                // 날짜가 바뀌는 첫 메시지 위에 날짜 구분선을 넣는다.
                chatList.addView(TextView(this).apply {
                    text = day
                    textSize = 12f
                    gravity = Gravity.CENTER
                    setTextColor(getColor(R.color.ink_faint))
                    setPadding(0, dpToPx(8), 0, dpToPx(8))
                })
                lastDay = day
            }
            val time = timeFmt.format(Date(m.at))
            // 말풍선 = 본문(텍스트·스티커) + 시간. 스티커는 그 이름의 격자를 그려 넣고, 없으면 기본 격자를 쓴다.
            val body: View = if (m.kind == "sticker") {
                val iv = ImageView(this)
                // A sticker name with no matching grid falls back to the heart grid instead of
                // failing.
                val icon = IconRenderer.iconsByName[m.body] ?: IconRenderer.heartGrid
                iv.setImageDrawable(
                    BitmapDrawable(iv.resources, IconRenderer.renderGrid(icon, dpToPx(64), emptyMap()))
                        .apply { isFilterBitmap = false }
                )
                iv.setBackgroundResource(R.drawable.bg_row)
                iv.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
                iv.contentDescription = "스티커"
                iv
            } else TextView(this).apply {
                text = m.body
                textSize = 16f
                // On a 1080px-wide screen, this is 756px.
                val maxBubble = (resources.displayMetrics.widthPixels * 0.7f).toInt() // 폭의 70%까지,
                maxWidth = maxBubble // 이보다 길면 다음 줄로 넘겨 화면 밖으로 안 나간다.
                setTextColor(getColor(if (m.mine) R.color.on_pastel else R.color.ink))
                setBackgroundResource(if (m.mine) R.drawable.bg_bubble_mine else R.drawable.bg_bubble_theirs)
                setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8))
                setTextIsSelectable(true) // 긴 글은 길게 눌러 본문을 복사할 수 있다.
            }
            // 전송 대기 중이면 줄을 흐리게 하고 시간 대신 "보내는 중"을 보인다.
            val meta = TextView(this).apply {
                text = if (m.pending) "보내는 중" else time
                textSize = 10f
                setTextColor(getColor(R.color.ink_faint))
                setPadding(dpToPx(6), 0, dpToPx(6), dpToPx(2))
            }
            // 보낸 것은 오른쪽·받은 것은 왼쪽으로 정렬된다. 시간과 함께 한 줄로 묶어 아래쪽에 맞춘다.
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // Bottom gravity aligns the time with the bottom edge of a taller bubble.
                gravity = (if (m.mine) Gravity.END else Gravity.START) or Gravity.BOTTOM
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dpToPx(6) }
                // For own messages the time goes first so it sits on the inner side of a
                // right-aligned bubble, mirroring received ones.
                if (m.mine) {
                    addView(meta)
                    addView(body)
                } else {
                    addView(body)
                    addView(meta)
                }
                alpha = if (m.pending) 0.6f else 1f
            }
            chatList.addView(row)
        }
        // Posted so the scroll runs after the new rows have been laid out; otherwise it would stop
        // short of the last row.
        scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
    }

    /** 메시지를 대기 상태로 저장한다. 대기 서비스가 연결돼 있으면 바로 보내고, 아니면 서비스를 띄운다. */
    fun sendMessage(kind: String, body: String) {
        // With no peer bound, nothing is stored or sent.
        if (peer.isEmpty()) return
        // 저장소는 다른 스레드와 공유하므로 잠근 채 고친다.
        synchronized(ChatStore) {
            ChatStore.load(this)
            // The UUID's 36 characters minus 4 hyphens leave a 32-character hex id.
            val id = UUID.randomUUID().toString().replace("-", "")
            // Stored as mine and pending, so it draws dimmed with "보내는 중" until the pending flag
            // changes.
            ChatStore.messages.add(ChatMessage(id, peer, true, kind, body, System.currentTimeMillis(), true, id))
            ChatStore.save(this)
            ChatStore.mainHandler.post(DispatchTask(3))
        }

        val svc = StandbyService.instance
        val socket = svc?.socket
        // Sends right away only when the service exists and its socket reports connected.
        // Otherwise the message stays stored as pending and the service is started.
        if (svc != null && socket != null && socket.connected) {
            svc.resendPendingChats()
            return
        }
        StandbyService.start(this)
    }

    /** 입력창의 텍스트를 앞뒤 공백을 지운 뒤 보낸다. 빈 내용이면 보내지 않는다. */
    fun sendFromInput() {
        val text = inputField.text.toString().trim()
        if (text.isEmpty()) return
        // The field is cleared before sending, so a second tap can't send the same text again.
        inputField.setText("")
        sendMessage("text", text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 키보드가 올라와도 밑바(입력창)를 들어 올려 보이도록 창 모드를 조정한다.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setContentView(R.layout.activity_chat)
        chatList = findViewById(R.id.chatList)
        scrollView = findViewById(R.id.chatScroll)
        inputField = findViewById(R.id.chatInput)

        findViewById<View>(R.id.back).setOnClickListener { v -> finish() }
        // 통화 버튼 아이콘은 격자로 그린다.
        val callIv = findViewById<ImageView>(R.id.chatCall)
        callIv.setImageBitmap(
            IconRenderer.renderGrid(IconRenderer.headGrid, dpToPx(24), emptyMap())
        )
        callIv.setOnClickListener(ChatClickListener(this, 1))
        findViewById<View>(R.id.chatSend).setOnClickListener { v -> sendFromInput() }
        inputField.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND) { sendFromInput(); true } else false
        }

        // 스티커 모음을 채우고, 누르면 그 스티커를 보낸다.
        val stickerStrip = findViewById<ViewGroup>(R.id.stickers)
        for ((name, bits) in IconRenderer.iconsByName) {
            val iv = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(dpToPx(46), dpToPx(46)).apply { marginEnd = dpToPx(8) }
                setBackgroundResource(R.drawable.bg_row)
                scaleType = ImageView.ScaleType.CENTER
                setImageBitmap(IconRenderer.renderGrid(bits, dpToPx(30), emptyMap()))
                contentDescription = "스티커 보내기"
                setOnClickListener { v -> sendMessage("sticker", name) }
            }
            stickerStrip.addView(iv)
        }

        // 키보드가 올라오거나 내려갈 때 밑바(입력창)를 키보드 위로 따라오게 한다.
        findViewById<View>(R.id.chatRoot).setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars())
            val ime = insets.getInsets(WindowInsets.Type.ime())
            // The larger of the nav-bar and keyboard insets goes to bottom padding, so the input
            // clears whichever is taller.
            v.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, ime.bottom))
            // Insets are returned unconsumed so child views still receive them.
            insets
        }
        // 시스템 바 여백은 위 리스너가 넣는다.
        window.setDecorFitsSystemWindows(false)
        bindIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        bindIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Together with the check in bindIntent, this keeps currentPeer equal to the visible
        // conversation.
        ChatStore.currentPeer = peer // 보고 있는 대화 상대를 저장소에 알린다.
        ChatStore.listeners.add(listener)
        StandbyService.updateActiveCount(true)
        StandbyService.start(this)
        // 열 때 읽음 처리하고 다시 그린다.
        ChatStore.markRead(this, peer)
        renderMessages()
    }

    override fun onStop() {
        // Cleared before super.onStop so a hidden chat stops counting as the conversation being
        // viewed.
        ChatStore.currentPeer = null
        ChatStore.listeners.remove(listener)
        StandbyService.updateActiveCount(false)
        super.onStop()
    }
}
