/*
 * Handles open, close and failure events for the hub WebSocket and updates the shared
 * HubSocketClient counters, errors and status. Each handler first ignores events from a socket
 * that is no longer controller.socket, so a replaced connection cannot change state. Closes and
 * failures schedule a reconnect. The exception is close code 4003, which wipes the device
 * registration, disables standby and stops the service.
 */
package app.call

import android.app.Service
import android.content.Context
import com.elvevex.myhomephone.StandbyService
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import org.json.JSONObject

class StandbyWebSocketListener(@JvmField val controller: HubSocketClient) : WebSocketListener() {
    fun handleClosed(webSocket: RealWebSocket, code: Int, reason: String) {
        if (controller.socket !== webSocket) return
        controller.connected = false
        controller.disconnectCount++
        if (code == 4003) {
            // 사유에 따라 안내 문구 구분
            controller.fatalError = if (reason.contains("revoked")) {
                "이 기기의 등록이 해제됐어요. 새 초대 코드로 다시 등록해주세요."
            } else {
                "이 기기는 등록할 수 없어요. 새 초대 코드가 필요합니다."
            }
            controller.lastError = controller.fatalError
            EventLog.log(controller.context, "WS 거부 4003 ($reason): ${controller.fatalError}")
            controller.running.set(false)
            // The stored identity and push-sync keys are removed in one edit, and standbyEnabled
            // is set to false in the same edit.
            controller.context.applicationContext.getSharedPreferences("myhome-phone", Context.MODE_PRIVATE).edit()
                .remove("deviceId")
                .remove("token")
                .remove("memberId")
                .remove("wasHead")
                .remove("pushTokenSynced")
                .remove("pushTokenSyncedAt")
                .putBoolean("standbyEnabled", false)
                .apply()
            controller.service.updateStandbyStatus(controller.fatalError!!)
            val service: StandbyService = controller.service
            EventLog.log(service, "기기 등록 해제됨 -> 대기 중지")
            service.applicationContext.getSharedPreferences("myhome-phone", Context.MODE_PRIVATE).edit()
                .putBoolean("standbyEnabled", false)
                .apply()
            // Resources are released before the foreground notification is removed and the service
            // stops itself. The return skips the reconnect path below.
            service.releaseResources()
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
            service.stopSelf()
            return
        }
        // Code 4001 is logged as the hub cleaning up a duplicate connection, and retryDelay is set
        // to 5000 before scheduleReconnect runs.
        val displaced = if (code == 4001) " (허브가 중복 연결 정리)" else ""
        EventLog.log(
            controller.context,
            "WS 종료 code=$code $reason$displaced"
        )
        controller.service.updateStandbyStatus("closed $code")
        if (code == 4001) controller.retryDelay = 5000L
        controller.scheduleReconnect()
    }

    // WebSocket 실패 처리
    fun handleFailure(webSocket: RealWebSocket, e: Exception, response: Response?) {
        if (controller.socket !== webSocket) return
        controller.connected = false
        controller.disconnectCount++
        controller.lastError = "${e.javaClass.simpleName}: ${e.message ?: "-"}"
        // The log line adds the network description and, only when a response exists, its status
        // code, for example " (HTTP 401)".
        val network = controller.networkDescription()
        val httpInfo = response?.let { " (HTTP ${it.code})" } ?: ""
        EventLog.log(
            controller.context,
            "WS 실패 [$network]: ${controller.lastError}$httpInfo"
        )
        controller.service.updateStandbyStatus(controller.lastError!!)
        controller.scheduleReconnect()
    }

    // WebSocket 연결 성공
    fun handleOpen(webSocket: WebSocket, response: Response) {
        if (controller.socket !== webSocket) return
        controller.connected = true
        controller.connectedAt = System.currentTimeMillis()
        controller.connectCount++
        controller.retryDelay = 1000L
        EventLog.log(controller.context, "WS 연결됨 (누적 ${controller.connectCount}회)")
        controller.sendRegister()
        val service: StandbyService = controller.service
        service.setStatusText("연결됨")
        service.disconnected = false
        service.hubConnected = true
        service.updateNotification()
        service.publishState()
        val client = service.socket
        // chatSync is sent only if the service has a socket. ensureLoaded runs inside the same
        // ChatStore lock first, so since is read from the loaded store.
        if (client != null) {
            val message = JSONObject().put("type", "chatSync")
            // 저장소를 불러온 뒤 마지막 시각 이후의 채팅 동기화를 요청
            val since = synchronized(ChatStore) {
                ChatStore.ensureLoaded(service)
                ChatStore.lastUpdatedAt
            }
            client.send(message.put("since", since))
        }
        // Pending items are flushed after the chatSync request has gone out.
        service.flushPending()
        service.showStandbyNotification("연결됨")
        // A kind 2 StandbyTask is posted to the main handler 15 seconds after the connection
        // opens.
        service.mainHandler.postDelayed(StandbyTask(service, 2), 15000L)
    }
}
