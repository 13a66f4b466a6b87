package app.work

import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import app.agent.Registrant
import app.agent.VersionEntry
import app.agent.VersionRegistry
import app.call.WebRtcCall
import app.components.ComponentCreator
import app.components.EnrollSuccess
import app.core.Container
import app.encoding.PriorityMapping
import app.executors.Identity
import app.transport.TransportContexts
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.concurrent.ExecutorsRegistrar
import com.google.firebase.datatransport.TransportRegistrar
import com.google.firebase.installations.FirebaseInstallationsRegistrar
import java.util.concurrent.ScheduledExecutorService
import org.webrtc.EglThread
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

class DispatchAdapter
    (val kind: Int) : DatabaseFunction, ComponentCreator, Continuation<Any?, Any?>,
    EglThread.ReleaseMonitor, RTCStatsCollectorCallback {
    // Only transport contexts with at least one event are returned, and DISTINCT collapses one row
    // per event into one row per context.
    override fun apply(input: Any): Any {
        val db = input as SQLiteDatabase
        val cursor = db.rawQuery(
            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
            arrayOf<String>()
        )
        val arrayList = ArrayList<Any?>()
        try {
            while (cursor.moveToNext()) {
                val builder = TransportContexts.builder()
                builder.setBackendName(cursor.getString(1))
                builder.priority = PriorityMapping.fromValue(cursor.getInt(2))
                val string = cursor.getString(3)
                // A null extras column stays null. Otherwise it is Base64-decoded with flag 0
                // (DEFAULT), which throws IllegalArgumentException on malformed text.
                builder.extras = if (string == null) null else Base64.decode(string, 0)
                arrayList.add(builder.build())
            }
        } finally {
            // Closed in finally so the cursor is released even when decoding or building a row
            // throws.
            cursor.close()
        }
        return arrayList
    }

    override fun createComponent(container: Container): Any? {
        // Any kind not listed below falls through to TransportRegistrar.a.
        when (this.kind) {
            1 -> return FirebaseInstallationsRegistrar.a(container)
            10 -> {
                val set = container.getAll(EnrollSuccess.of(VersionEntry::class.java))
                var registry = VersionRegistry.instance
                if (registry == null) {
                    // The instance is read again under the lock so two threads that both saw null
                    // don't each create a registry.
                    synchronized(VersionRegistry::class.java) {
                        registry = VersionRegistry.instance
                        if (registry == null) {
                            registry = VersionRegistry()
                            VersionRegistry.instance = registry
                        }
                    }
                }
                return Registrant(set, registry)
            }
            13 -> {
                val executor3 = ExecutorsRegistrar.a.get() as ScheduledExecutorService?
                return executor3
            }
            14 -> {
                val executor4 = ExecutorsRegistrar.c.get() as ScheduledExecutorService?
                return executor4
            }
            15 -> {
                val executor5 = ExecutorsRegistrar.b.get() as ScheduledExecutorService?
                return executor5
            }
            16 -> {
                val identity = ExecutorsRegistrar.a
                return Identity.INSTANCE
            }
            18 -> return TransportRegistrar.c(container)
            19 -> return TransportRegistrar.b(container)
            else -> return TransportRegistrar.a(container)
        }
    }

    override fun onRelease(thread: EglThread): Boolean {
        return EglThread.b(thread)
    }

    override fun onStatsDelivered(report: RTCStatsReport) {
        var loss = 0.0
        var jitter = 0.0
        for (stat in report.statsMap.values) {
            // Stats without a Double audioLevel are skipped. Both peaks start at 0.0, so a report
            // with no audio levels stores 0.
            val level = stat.members["audioLevel"] as? Double ?: continue
            // The highest media-source level goes to peakJitter and the highest inbound-rtp level
            // goes to peakLoss.
            when (stat.type) {
                "media-source" -> jitter = Math.max(jitter, level)
                "inbound-rtp" -> loss = Math.max(loss, level)
            }
        }
        WebRtcCall.peakLoss = loss.toFloat()
        WebRtcCall.peakJitter = jitter.toFloat()
    }

    override fun then(task: Task<Any?>): Any {
        // Kind 2 yields 403. Every other kind yields -1.
        if (this.kind != 2) {
            return -1
        }
        return 403
    }
}
