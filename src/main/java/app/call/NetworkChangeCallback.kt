/*
 * When a different network becomes available, drops the hub socket and connects at once without
 * waiting for backoff. It remembers the last network it saw, so repeated callbacks for the same
 * network do nothing.
 */
package app.call

import android.net.ConnectivityManager
import android.net.Network
import com.elvevex.myhomephone.StandbyService

/** 네트워크가 바뀌면 허브 WebSocket을 곧바로 다시 연결한다. */
class NetworkChangeCallback(
    val service: StandbyService
) : ConnectivityManager.NetworkCallback() {
    var network: Network? = null

    override fun onAvailable(network: Network) {
        // 서비스 시작 직후 첫 콜백이거나 직전과 같은 네트워크면 재연결하지 않는다.
        val justStarted = this.network == null
                && System.currentTimeMillis() - service.startedAt < 3000L
        val changed = this.network != network
        this.network = network
        // No reconnect happens while service.webConnected is true or the client is not running.
        if (!justStarted && changed && !service.webConnected) {
            val currentSocket = service.socket
            if (currentSocket != null && currentSocket.running.get()) {
                EventLog.log(
                    currentSocket.context,
                    "\ub124\ud2b8\uc6cc\ud06c \ubcc0\ud654(\uc5f0\uacb0 \uac00\ub2a5) -> \uc989\uc2dc \uc7ac\uc5f0\uacb0 [" +
                        currentSocket.networkDescription() + "]"
                )
                // Pending delayed connects are dropped and the delay reset, so later failures back
                // off again from 1 second.
                currentSocket.handler.removeCallbacksAndMessages(null)
                currentSocket.retryDelay = 1000L
                val socketToCancel = currentSocket.socket
                currentSocket.socket = null
                currentSocket.connected = false
                // cancel() drops the socket without a close handshake, and evictAll() clears
                // pooled connections from the old network. runCatching keeps any exception from
                // stopping the connect() below.
                runCatching {
                    socketToCancel?.cancel()
                    currentSocket.client.connectionPool.evictAll()
                }
                currentSocket.connect()
            }
        }
    }

    override fun onLost(network: Network) {
        EventLog.log(service, "네트워크 끊김")
    }
}
