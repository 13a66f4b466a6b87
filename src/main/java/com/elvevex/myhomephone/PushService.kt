package com.elvevex.myhomephone

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.call.CallHelper
import app.call.ChatStore
import app.call.EventLog
import app.call.PushTokenSync

/**
 * 서버 푸시를 받아 종류별로 처리한다.
 *
 * 기기 점검 알림은 로그만 남기고, 설정 푸시는 전화 잠금 상태에 반영하고, 대화 푸시는 [ChatStore] 에 넘긴다.
 * 전화 푸시는 [StandbyService] 를 기동해 벨을 맡기고, 기동이 막히면 수신 알림을 직접 띄운다.
 */
class PushService : FirebaseMessagingService() {

  companion object {
    // 이 값(ms)보다 늦게 도착한 전화 푸시는 무시한다.
    private const val MAX_STALE_MS = 90_000L

    // 대기 서비스를 못 띄웠을 때 직접 띄우는 수신 알림의 번호.
    const val NOTIFICATION_ID = 2
  }

  // 새 토큰을 저장하고 동기화를 요청한다.
  override fun onNewToken(token: String) {
    EventLog.log(this, "FCM 토큰 갱신")
    applicationContext.getSharedPreferences("myhome-phone", Context.MODE_PRIVATE)
      .edit().putString("pushToken", token).apply()
    PushTokenSync.syncPushToken(this, "토큰 갱신")
  }

  override fun onMessageReceived(message: RemoteMessage) {
    val data = message.data

    // ── 기기 미접속 알림 ── 표시하지 않고 로그만 남긴다.
    if (data.getOrDefault("type", null) == "deviceStale") {
      val deviceName = data.getOrDefault("deviceName", null) ?: "기기"
      // A missing or non-numeric minutes value is logged as 0.
      val minutes = data.getOrDefault("minutes", null)?.toIntOrNull() ?: 0
      val id = data.getOrDefault("deviceId", null) ?: ""
      EventLog.log(
        this,
        "점검 알림 도착(표시 안 함): ${deviceName} ${minutes}분째 안 보임 (${id.take(8)})",
      )
      return
    }

    // ── 전화 잠금 설정 ──
    if (data.getOrDefault("type", null) == "settings") {
      // A settings push without lockDial leaves the lock state unchanged. Any value other than "1"
      // turns the lock off.
      val locked = data.getOrDefault("lockDial", null)
      if (locked != null) {
        CallHelper.setLockDial(this, locked == "1")
      }
      return
    }

    // ── 대화 ── 전화 흐름과 별개로 처리한다.
    if (data.getOrDefault("type", null) == "chat") {
      val fromMemberId = data.getOrDefault("fromMemberId", null) ?: ""
      EventLog.log(this, "대화 푸시 수신 (${fromMemberId.take(8)})")
      // A missing or non-numeric at value falls back to the time of receipt, and a missing kind is
      // treated as text.
      ChatStore.notifyIncoming(
        this,
        data.getOrDefault("id", null) ?: "",
        fromMemberId,
        false,
        data.getOrDefault("kind", null) ?: "text",
        data.getOrDefault("body", null) ?: "",
        data.getOrDefault("at", null)?.toLongOrNull() ?: System.currentTimeMillis(),
        "",
        data.getOrDefault("fromMemberName", null) ?: "",
      )
      return
    }

    // Any push whose type is missing or is not one of the three above is handled as a call from
    // here on.
    val callId = data.getOrDefault("callId", null) ?: ""
    val fromName = data.getOrDefault("fromMemberName", null) ?: "전화"

    // 우선순위가 깎여 들어왔으면 원래 값(1=high, 2=normal, 0=알 수 없음)과 함께 기록한다.
    if (message.priority != RemoteMessage.PRIORITY_HIGH) {
      // The original-priority key is preferred. The plain priority key is read only when the first
      // is absent.
      val orig = message.toIntent().getStringExtra("google.original_priority")
        ?: message.toIntent().getStringExtra("google.priority")
      val was = when (orig) {
        "high" -> 1
        "normal" -> 2
        else -> 0
      }
      EventLog.log(
        this,
        "!! 푸시 우선순위 강등됨 (원래=" + was + ", 실제=" + message.priority + ") callId=" + callId,
      )
    }

    // This runs after the priority check, so a demoted push is still logged even when it is then
    // dropped for having no callId.
    if (callId.isBlank()) {
      EventLog.log(
        this,
        "푸시에 callId 없음: " + message.data.keys.joinToString(),
      )
      return
    }

    // 너무 늦게 도착한 푸시는 울리지 않는다.
    val sentAt = data.getOrDefault("sentAt", null)?.toLongOrNull() ?: 0L
    // A missing or unparsable sentAt gives age 0, so such a push is never skipped. A sentAt ahead
    // of the local clock gives a negative age and also passes. Example: a push sent 100 s ago has
    // age 100_000 > 90_000, so it is logged as 100초 and dropped.
    val age = when {
      sentAt > 0 -> System.currentTimeMillis() - sentAt
      else -> 0L
    }
    if (age > MAX_STALE_MS) {
      EventLog.log(this, "늦게 도착한 푸시 무시 (${age / 1000}초 전 것): $callId")
      return
    }

    EventLog.log(this, "푸시 수신: $callId ($fromName)")

    // 벨은 대기 서비스가 울린다.
    val started = runCatching {
      // startForegroundService can throw when the system refuses a foreground start. The failure
      // is captured so the fallback below still runs.
      startForegroundService(
        Intent(this, StandbyService::class.java)
        .setAction("com.elvevex.myhomephone.PUSH_RING")
        .putExtra("callId", callId)
        .putExtra("fromName", fromName),
      )
    }

    // 대기 서비스를 띄우지 못했으면 수신 알림을 직접 띄운다.
    if (started.isFailure) {
      EventLog.log(this, "!! 대기 서비스 기동 실패 -> 알림으로 벨: " + started.exceptionOrNull())
      // With the fixed id 2, a later fallback replaces this notification instead of adding a
      // second one.
      val notified = runCatching {
        (getSystemService(NotificationManager::class.java)).notify(
          2,
          CallHelper.buildIncomingCallNotification(this, callId, fromName),
        )
      }
      val error = notified.exceptionOrNull()
      if (error != null) {
        EventLog.log(this, "!! 수신 알림도 실패: " + error.message)
      }
    }
  }
}
