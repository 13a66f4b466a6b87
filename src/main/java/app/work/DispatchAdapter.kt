/*
 * Joins three unrelated callbacks in one class. apply reads each transport context that has events
 * from a SQLiteDatabase and builds TransportContext objects. onStatsDelivered stores the loudest
 * local and remote WebRTC audio levels in WebRtcCall's shared fields. then ignores its task and
 * returns a constant chosen by kind.
 */
package app.work

import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import app.call.WebRtcCall
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.util.PriorityMapping
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

class DispatchAdapter
    (val kind: Int) : Continuation<Any?, Any?>,
    RTCStatsCollectorCallback {
    fun apply(input: Any): Any {
        val db = input as SQLiteDatabase
        // DISTINCT over the join lists each context once, even when it has many events. The _id
        // column is selected but never read.
        val cursor = db.rawQuery(
            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
            arrayOf<String>()
        )
        val arrayList = ArrayList<Any?>()
        try {
            while (cursor.moveToNext()) {
                val builder = TransportContext.builder()
                builder.setBackendName(cursor.getString(1))
                builder.setPriority(PriorityMapping.valueOf(cursor.getInt(2)))
                val string = cursor.getString(3)
                // A null extras column gives null extras rather than an empty array.
                builder.setExtras(if (string == null) null else Base64.decode(string, Base64.DEFAULT))
                arrayList.add(builder.build())
            }
        } finally {
            // The finally block closes the cursor even when decoding or building a context throws.
            cursor.close()
        }
        return arrayList
    }

    override fun onStatsDelivered(report: RTCStatsReport) {
        // Levels start at 0.0, so a report with no audioLevel values sets both fields to 0.
        var remoteLevel = 0.0
        var localLevel = 0.0
        for (stat in report.statsMap.values) {
            val level = stat.members["audioLevel"] as? Double ?: continue
            // The highest media-source level goes to localLevel and the highest inbound-rtp level
            // goes to remoteLevel.
            when (stat.type) {
                "media-source" -> localLevel = Math.max(localLevel, level)
                "inbound-rtp" -> remoteLevel = Math.max(remoteLevel, level)
            }
        }
        WebRtcCall.remoteLevel = remoteLevel.toFloat()
        WebRtcCall.localLevel = localLevel.toFloat()
    }

    override fun then(task: Task<Any?>): Any {
        // Kind 2 yields 403, and any other kind yields -1.
        if (this.kind != 2) {
            return -1
        }
        return 403
    }
}
