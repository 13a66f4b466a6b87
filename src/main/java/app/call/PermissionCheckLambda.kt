package app.call

import android.app.NotificationManager
import android.os.Build

// === PermissionCheckLambda ===
// 알림 관련 권한이 지금 허락돼 있는지 type에 따라 확인한다.
class PermissionCheckLambda(val manager: NotificationManager, val type: Int) : () -> Any {
    override fun invoke(): Any {
        // canUseFullScreenIntent exists only from API 34. The version check short-circuits, so
        // older devices never call it.
        when (type) {
            // 전체 화면 알림 권한. API 34 미만에서는 허락된 것으로 본다.
            0 -> 
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || manager.canUseFullScreenIntent()

            // 방해 금지 접근 권한
            else -> 
            return manager.isNotificationPolicyAccessGranted
        }
    }
}
