package app.call

import android.content.Context
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * 푸시 토큰을 서버와 동기화한다.
 * 같은 토큰을 24시간 안에 이미 동기화했으면 건너뛰고, 동기화는 한 번에 하나만 돈다.
 */
object PushTokenSync {

    val httpClient: OkHttpClient

    init {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(20L, TimeUnit.SECONDS)
        httpClient = builder.build()
    }

    val syncInProgress = AtomicBoolean(false)

    /** 토큰이 아직 서버에 동기화되지 않았거나 오래됐으면 백그라운드 스레드에서 다시 동기화한다. */
    fun syncPushToken(context: Context, reason: String) {
        val appCtx = context.applicationContext
        // Unregistered devices and blank tokens return before any preferences are read.
        if (!CallHelper.isRegistered(appCtx)) return
        val token = CallHelper.getPushToken(appCtx)
        if (token.isBlank()) return
        val lastSynced = appCtx.applicationContext.getSharedPreferences("myhome-phone", Context.MODE_PRIVATE)
            .getString("pushTokenSynced", "") ?: ""
        // The window is 24 × 60 × 60 × 1000 = 86,400,000 ms. A token different from the synced one
        // always goes ahead.
        if (token == lastSynced && System.currentTimeMillis() - appCtx.applicationContext.getSharedPreferences("myhome-phone", Context.MODE_PRIVATE)
                .getLong("pushTokenSyncedAt", 0L) < 24 * 60 * 60 * 1000L) {
            // 24시간 이내에 동기화된 토큰이면 스킵
            return
        }
        // Only the caller that flips false to true starts a thread. Others return until
        // syncInProgress is false again.
        if (!syncInProgress.compareAndSet(false, true)) return
        thread(name = "push-token-sync") { ApiTask(appCtx, token, reason, 6).invoke() }
    }
}
