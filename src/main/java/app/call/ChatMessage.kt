/*
 * Holds one chat message as data. toString prints it under the name Message and lists every
 * property in order.
 */
package app.call

/** 채팅 메시지 한 통이다. */
data class ChatMessage(val id: String, val peer: String, val mine: Boolean, val kind: String, val body: String, @JvmField val at: Long, val pending: Boolean, val clientMsgId: String) {
    override fun toString(): String =
        "Message(id=$id, peer=$peer, mine=$mine, kind=$kind, body=$body, at=$at, pending=$pending, clientMsgId=$clientMsgId)"
}
