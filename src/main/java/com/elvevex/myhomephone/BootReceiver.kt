/*
 * Handles a boot broadcast. It logs the broadcast, requests the FCM token, refreshes the
 * quick-dial notification, and then only logs the standby state.
 */
package com.elvevex.myhomephone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.call.CallHelper
import app.call.EventLog

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        EventLog.log(context, "부팅 브로드캐스트 수신: " + intent.action)
        val serviceId = PushService.NOTIFICATION_ID
        CallHelper.fetchFcmToken(context)
        CallHelper.updateQuickDialNotification(context)
        val sharedPreferences = context.applicationContext
            .getSharedPreferences("myhome-phone", 0)
        // 대기 기능이 꺼져 있으면 아무것도 띄우지 않음
        if (!sharedPreferences.getBoolean("standbyEnabled", false)
        ) {
            EventLog.log(context, "대기 비활성 상태 -> 기동하지 않음")
            return
        }
        // When standby is enabled, push mode is assumed, and no service is started here either.
        EventLog.log(context, "푸시 모드 -> 부팅 시 대기 서비스 기동 안 함")
    }
}
