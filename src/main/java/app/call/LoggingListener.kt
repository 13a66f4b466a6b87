package app.call

import android.content.Context
import android.media.AudioManager
import app.call.signaling.SignalingTask
import app.audio.ToneRunnable
import app.dispatch.TaskRunnable
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import org.json.JSONArray
import org.json.JSONObject

/*
 * What the hub sends on /api/hub/socket: one JSON object per text frame, told apart by "type".
 * Only the fields named here are read; a missing string reads as "".
 *
 *   registered    {memberId, isHead, lockDial?}      the answer to register
 *   members       {members: [{memberId, name, photoKey, online, role, nickname, group}]}
 *                 the members this one can call (itself left out): the member list and the roster
 *   calling       {callId, status, fromDeviceId, toMemberId}    to the calling device: its call exists
 *   callState     {callId, status, fromDeviceId, toMemberId, answeredDeviceId}
 *                 after register, for a connected call this device takes part in
 *   incomingCall  {callId, fromMemberName}            ring: to each device of the called member
 *   callAnswered  {callId, answeredDeviceId}          to the caller's device and the called member's
 *   callDeclined, callEnded  {callId, reason}         the call is over: to its other devices
 *   callFailed    {toMemberId, reason}                a call placed here could not start
 *   startPeer     {callId, negotiationId, offererDeviceId}
 *                 a new negotiation for an answered call; only the offerer makes the offer
 *   offer, answer {callId, negotiationId, description: {type, sdp}}          relayed as sent
 *   iceCandidate  {callId, negotiationId, candidate: {candidate, sdpMid, sdpMLineIndex}}
 *   chat          {id, fromMemberId, fromMemberName, toMemberId, kind, body, at, clientMsgId}
 *                 to the receiver's devices and to the sender's other devices
 *   chatAck       {clientMsgId, id, at}               the hub stored a chatSend of this device
 *   chatHistory   {messages: [chat…]}                 the answer to chatSync {since}
 *   settings      {lockDial}                          a parent set this member's lock-screen dial
 *   error         {error, callId}                     "BAD_CALL": the hub knows no such live call
 */
class LoggingListener(@JvmField val controller: HubSocketClient) : WebSocketListener() {
    val handlers = StandbyWebSocketListener(controller)

    // One socket closes once: a close that comes as both closing and closed, or a failure after a
    // close, is handled once.
    val closed = AtomicBoolean(false)

    override fun onOpen(webSocket: WebSocket, response: Response) {
        controller.service.mainHandler.post { handlers.handleOpen(webSocket, response) }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Answers the hub's close so the socket finishes closing.
        webSocket.close(1000, null)
        onClosed(webSocket, code, reason)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (!closed.compareAndSet(false, true)) return
        // OkHttp's sockets are RealWebSockets, which is what the handlers take.
        controller.service.mainHandler.post { handlers.handleClosed(webSocket as RealWebSocket, code, reason) }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (!closed.compareAndSet(false, true)) return
        val e = t as? Exception ?: Exception(t)
        controller.service.mainHandler.post { handlers.handleFailure(webSocket as RealWebSocket, e, response) }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        if (controller.socket !== webSocket) return
        controller.lastMessageAt = System.currentTimeMillis()
        val message = runCatching { JSONObject(text) }.getOrNull()
        if (message == null) {
            EventLog.log(controller.context, "!! 허브 메시지를 읽지 못함: ${text.take(80)}")
            return
        }
        // Handled on the main thread, in order, like the service's own work.
        controller.service.mainHandler.post { dispatch(message) }
    }

    fun dispatch(message: JSONObject) {
        val service = controller.service
        val call = service.callCoordinator
        val prefs = service.applicationContext.getSharedPreferences("myhome-phone", Context.MODE_PRIVATE)
        val deviceId = CallHelper.getDeviceId(service)
        val callId = message.optString("callId")
        // A call of this device: one it takes part in, placed, or accepted.
        val current = callId.isNotEmpty() && (callId == service.incomingCallId ||
            callId == service.activeCall?.callId || callId == service.acceptedCallId)
        when (val type = message.optString("type")) {
            "registered" -> {
                controller.registered = true
                // The hub's word on whether this member is head, kept for when it is not connected.
                controller.isHead = message.optBoolean("isHead")
                controller.roleKnown = true
                prefs.edit().putBoolean("wasHead", controller.isHead).apply()
                EventLog.log(service, "허브 등록됨")
                if (message.has("lockDial")) CallHelper.setLockDial(service, message.optBoolean("lockDial"))
            }

            "members" -> {
                val list = message.optJSONArray("members") ?: JSONArray()
                val members = ArrayList<MemberInfo>()
                val roster = JSONArray()
                for (i in 0 until list.length()) {
                    val m = list.optJSONObject(i) ?: continue
                    val member = MemberInfo(
                        m.optString("memberId"), m.optString("name"), m.optString("photoKey"),
                        m.optBoolean("online"), m.optString("role", "member"), m.optString("nickname"),
                        m.optString("group"),
                    )
                    if (member.memberId.isEmpty()) continue
                    members.add(member)
                    roster.put(m)
                }
                service.members = members
                // The stored roster is what the screens and the lock-screen quick dial read.
                prefs.edit().putString("roster", roster.toString()).apply()
                EventLog.log(service, "허브 멤버 ${members.size}명")
                CallHelper.updateQuickDialNotification(service)
                service.publishState()
            }

            "calling", "callState" -> {
                if (callId.isEmpty()) return
                val info = ActiveCallInfo(
                    callId, message.optString("status"), message.optString("fromDeviceId"),
                    message.optString("answeredDeviceId").ifEmpty { null }, message.optString("toMemberId"),
                )
                EventLog.log(service, "허브 통화: $info")
                // A call placed here and hung up before the hub named it is hung up now.
                if (type == "calling" && service.hangupPending && service.outgoingMemberId == null) {
                    service.hangupPending = false
                    controller.sendHangup(callId)
                    return
                }
                service.activeCall = info
                // The call is this device's from now on, so a hang-up or its end reaches it.
                if (service.incomingCallId == null) service.incomingCallId = callId
                // A connected call (the hub's word after a reconnect) keeps the service up.
                if (info.status == "connected" && !service.callInProgress) {
                    service.inCallSince = System.currentTimeMillis()
                    service.callInProgress = true
                }
                if (call != null) call.mainHandler.post(TaskRunnable(7, info, call))
                // The call placed here rings at the other end: the ringback plays until it connects or
                // ends, and Telecom holds it as an outgoing call (whose audio route the speaker button
                // switches).
                if (type == "calling") {
                    MainLog.mainHandler.post(ToneRunnable(AudioManager.STREAM_VOICE_CALL, service.applicationContext, "발신"))
                    service.telecomController?.placeCall(callId, service.peerName ?: "", false)
                }
                service.publishState()
            }

            "incomingCall" -> {
                if (callId.isEmpty()) return
                EventLog.log(service, "허브 벨: $callId")
                service.startRinging(callId, message.optString("fromMemberName").ifEmpty { "전화" }, "")
                service.publishState()
            }

            "callAnswered" -> {
                val answeredDeviceId = message.optString("answeredDeviceId")
                val placed = callId == service.activeCall?.callId && service.outgoingMemberId != null
                // Answered here counts only while the call is still this device's: one hung up before
                // the hub's word came stays over.
                if ((answeredDeviceId == deviceId && current) || placed) {
                    EventLog.log(service, "허브: 통화 받음 $callId")
                    service.acceptedCallId = null
                    service.incomingCallId = callId
                    service.activeCall = service.activeCall?.takeIf { it.callId == callId }
                        ?.copy(status = "connected", answeredDeviceId = answeredDeviceId)
                    service.inCallSince = System.currentTimeMillis()
                    service.callInProgress = true
                } else if (callId == service.ringingCallId || callId == service.acceptedCallId) {
                    // Taken on another device of this member.
                    EventLog.log(service, "다른 기기에서 받음: $callId")
                    if (callId == service.acceptedCallId) service.endCall(callId) else service.stopRinging()
                }
                service.publishState()
            }

            "callDeclined", "callEnded" -> {
                if (callId == service.ringingCallId) service.stopRinging()
                if (current) {
                    EventLog.log(service, (if (type == "callDeclined") "상대가 거절함: " else "허브: 통화 끝남 ") +
                        callId + message.optString("reason").let { if (it.isEmpty()) "" else " ($it)" })
                    service.remoteHangup = true
                    service.endCall(callId)
                }
                service.publishState()
            }

            "callFailed" -> {
                val toMemberId = message.optString("toMemberId")
                if (toMemberId.isNotEmpty() && toMemberId == service.outgoingMemberId) {
                    service.onCallFailed(callId, message.optString("reason"))
                }
                service.publishState()
            }

            "startPeer" -> {
                if (!current || call == null) {
                    EventLog.log(service, "모르는 통화의 시작 무시: $callId")
                    return
                }
                call.mainHandler.post(
                    ConnectRunnable(call, callId, message.optString("negotiationId"), message.optString("offererDeviceId"), 0)
                )
            }

            "offer", "answer" -> {
                val description = message.optJSONObject("description") ?: return
                if (call == null) return
                call.mainHandler.post(
                    RemoteDescriptionSetter(
                        message.optString("negotiationId"), call, description.optString("type", type),
                        description.optString("sdp"), callId,
                    )
                )
            }

            "iceCandidate" -> {
                if (call == null) return
                call.mainHandler.post(SignalingTask(message.optString("negotiationId"), call, message.optJSONObject("candidate"), 5))
            }

            "chat" -> receiveChat(message)

            "chatHistory" -> {
                val list = message.optJSONArray("messages") ?: JSONArray()
                for (i in 0 until list.length()) list.optJSONObject(i)?.let { receiveChat(it) }
            }

            "chatAck" -> {
                // The waiting message turns into a sent one under the hub's id.
                val clientMsgId = message.optString("clientMsgId")
                val sent = synchronized(ChatStore) {
                    ChatStore.ensureLoaded(service)
                    ChatStore.messages.firstOrNull { it.pending && it.clientMsgId == clientMsgId }
                } ?: return
                ChatStore.notifyIncoming(
                    service, message.optString("id"), sent.peer, true, sent.kind, sent.body,
                    message.optLong("at").takeIf { it > 0L } ?: sent.at, clientMsgId, "",
                )
            }

            "settings" -> {
                if (message.has("lockDial")) CallHelper.setLockDial(service, message.optBoolean("lockDial"))
            }

            "error" -> {
                val error = message.optString("error")
                EventLog.log(service, "!! 허브 오류: $error" + if (callId.isEmpty()) "" else " ($callId)")
                if (callId.isNotEmpty() && call != null) call.mainHandler.post(ConnectionTimeoutTask(error, call, callId))
            }

            else -> EventLog.log(service, "모르는 허브 메시지: $type")
        }
    }

    // A chat that came in, or that this member sent from another of its devices.
    fun receiveChat(chat: JSONObject) {
        val service = controller.service
        val memberId = service.applicationContext.getSharedPreferences("myhome-phone", Context.MODE_PRIVATE)
            .getString("memberId", "") ?: ""
        val fromMemberId = chat.optString("fromMemberId")
        val mine = fromMemberId == memberId
        ChatStore.notifyIncoming(
            service,
            chat.optString("id"),
            if (mine) chat.optString("toMemberId") else fromMemberId,
            mine,
            chat.optString("kind").ifEmpty { "text" },
            chat.optString("body"),
            chat.optLong("at").takeIf { it > 0L } ?: System.currentTimeMillis(),
            chat.optString("clientMsgId"),
            chat.optString("fromMemberName"),
        )
    }
}
