package app.call

import android.content.Context
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

object CallNotifier {
    // 이번 앱 실행에서 이미 시작했는지.
    @Volatile var started = false
    val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()
    @Volatile var calls: List<CallRecord> = emptyList()

    // 부재중 기록이 있고, 그 통화를 아직 안 확인했으면 그것을 반환.
    @JvmStatic
    fun findMissedCall(context: Context): CallRecord? {
        // Only the newest record is checked, so if it was not missed, older missed calls are never
        // returned.
        val latest = calls.firstOrNull()
        if (latest == null || !latest.missed) return null
        val dismissed = context.applicationContext
            .getSharedPreferences("myhome-phone", Context.MODE_PRIVATE)
            .getString("dismissedMissedCall", "") ?: ""
        return if (dismissed == latest.callId) null else latest
    }

    // 백그라운드 스레드에서 BackgroundJob을 한 번만 실행한다. 가입 전이거나 이미 시작했으면 아무 일 안 함.
    fun loadCallHistory(context: Context, label: String) {
        if (!CallHelper.isRegistered(context) || started) return
        // Set before the thread starts, so later calls return early even if the job fails.
        started = true
        // Passes the application context so the thread keeps no Activity alive.
        val appContext = context.applicationContext
        thread(name = "calls-$label") { BackgroundJob(0, appContext, label)() }
    }

}
