/*
 * Tests the app's diagnostic screens under Robolectric, with a fresh TestHub for each test. The
 * setup screen is checked for its identity lines, checklist, live standby status, test ring and
 * shareable log. The sound test is checked for its repeating ringback and its zero-volume warning,
 * and the ready checklist for its permission rows. Steps that depend on time advance the main
 * looper's clock by fixed virtual durations, so each timeout and repeat is reached in a fixed
 * order. Full-screen-intent permission is faked by swapping NotificationManager's static service
 * for a proxy, and the original is restored afterwards.
 */
package com.elvevex.myhomephone

import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.call.EventLog
import app.call.MainLog
import com.ksides.mandulonglong.R
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private val hub = TestHub()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the system notification service. The ring test reads notification 2 from it to see
     * that the notification is posted during the ring and removed after it.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Shuts the hub down after every test, including failed ones.
     */
    @After fun stop() = hub.stop()

    /**
     * Returns a view's current text as a String. It throws if the id has no view or the view is
     * not a TextView.
     */
    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test fun diagnosticsShowThePhoneAndItsConnectedStandbyAndRingATest() {
        val memberId = hub.enrollApp("지호")
        // The activity is built before any standby is running, so the status first reports that
        // the standby service is not running.
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        TestHub.idleMain()
        assertEquals("대기 서비스: 실행 중 아님", text(setup, R.id.status))
        val deviceId = TestHub.prefs().getString("deviceId", "")!!
        val identity = text(setup, R.id.identity)
        assertTrue(identity, identity.contains("허브: ${hub.url}") && identity.contains("deviceId: $deviceId") &&
            identity.contains("memberId: $memberId"))
        assertTrue(text(setup, R.id.checklist).contains("[O] 기기 등록됨 (토큰 보유)"))

        // Starting standby and idling two virtual seconds gives the status line time to show the
        // WebSocket connection.
        val standby = hub.startStandby()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(text(setup, R.id.status), text(setup, R.id.status).contains("WebSocket: 연결됨"))

        // Clearing earlier service starts makes nextStartedService return the one started by the
        // test-ring button.
        shadowOf(app).clearStartedServices()
        setup.findViewById<Button>(R.id.testRing).performClick()
        val ring = shadowOf(app).nextStartedService
        assertEquals("com.elvevex.myhomephone.SIMULATE_RING", ring.action)
        // Robolectric records started services rather than running them, so the ring intent is
        // handed straight to the standby instance.
        standby.onStartCommand(ring, 0, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(text(setup, R.id.status).contains("벨 울리는 중: local-test-"))
        assertNotNull(notifications.getNotification(2))

        // Fifty more virtual seconds pass the end of the ring: the ringing call id is cleared and
        // notification 2 is cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50))
        assertNull(standby.ringingCallId)
        assertNull(notifications.getNotification(2))
    }

    @Test fun logIsSharedAndCleared() {
        // The line is logged before the activity exists, so it must appear when the screen first
        // loads the log.
        EventLog.log(app, "진단 시험 줄")
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        TestHub.idleMain()
        assertTrue(text(setup, R.id.log).contains("진단 시험 줄"))

        setup.findViewById<Button>(R.id.shareLog).performClick()
        // Sharing opens a chooser. The real send intent travels inside it as EXTRA_INTENT, and
        // that intent's text is the report.
        val chooser = shadowOf(setup).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val report = shared.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
        assertTrue(report, report.startsWith("myhome-phone 진단 로그") && report.contains("진단 시험 줄") &&
            report.contains("대기 서비스: 실행 중 아님"))

        // Clearing empties the log, and the view falls back to its placeholder text.
        setup.findViewById<Button>(R.id.clearLog).performClick()
        assertEquals("(아직 기록 없음)", text(setup, R.id.log))
    }

    @Test fun soundTestPlaysAndStopsTheRingbackAndShowsTheConditions() {
        val audio = app.getSystemService(AudioManager::class.java)
        // A nonzero voice-call volume keeps the volume warning hidden at first. The volume is set
        // to zero later to make the warning appear.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0)
        val controller = Robolectric.buildActivity(SoundTestActivity::class.java).setup()
        val sound = controller.get()
        val ringback = sound.findViewById<Button>(R.id.ringback)
        val volumeAlarm = sound.findViewById<View>(R.id.volumeAlarm)
        assertEquals("발신음 재생 (반복)", ringback.text.toString())
        assertFalse(volumeAlarm.isShown)

        ringback.performClick()
        TestHub.idleMain()
        // MainLog.tone holds the running tone while the ringback plays and is null once it stops.
        assertNotNull(MainLog.tone)
        assertEquals("발신음 정지", ringback.text.toString())
        assertEquals("재생함: 발신음", text(sound, R.id.played))
        assertTrue(text(sound, R.id.conditions).contains("STREAM_VOICE_CALL"))
        // Three virtual seconds must produce at least two played tones, which shows the ringback
        // repeats rather than sounding once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(ShadowToneGenerator.getPlayedTones().size >= 2)

        ringback.performClick()
        TestHub.idleMain()
        assertNull(MainLog.tone)
        assertEquals("발신음 재생 (반복)", ringback.text.toString())
        // With the ringback stopped, six more seconds must add no tones.
        val played = ShadowToneGenerator.getPlayedTones().size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(played, ShadowToneGenerator.getPlayedTones().size)

        // Zero volume on the voice-call stream makes the next sound show the warning.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0)
        sound.findViewById<Button>(R.id.connected).performClick()
        assertEquals("재생함: 연결음", text(sound, R.id.played))
        assertTrue(volumeAlarm.isShown)
        assertTrue(text(sound, R.id.volumeAlarm).startsWith("이 스트림은 음량이 0입니다"))

        // Leaving the screen stops a ringback that is still playing.
        ringback.performClick()
        TestHub.idleMain()
        controller.pause()
        TestHub.idleMain()
        assertNull(MainLog.tone)
    }

    /**
     * Runs [body] with the full-screen-intent permission granted: Robolectric models no such setting,
     * so NotificationManager's system service answers canUseFullScreenIntent() with true meanwhile.
     */
    private fun grantFullScreenIntent(body: () -> Unit) {
        val type = Class.forName("android.app.INotificationManager")
        val service = ReflectionHelpers.callStaticMethod<Any>(NotificationManager::class.java, "getService")
        // Every call except canUseFullScreenIntent goes to the real service. Methods with no
        // arguments arrive with null args, so an empty array is spread instead.
        val granted = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (method.name == "canUseFullScreenIntent") true else method.invoke(service, *(args ?: emptyArray()))
        }
        ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", granted)
        // The finally block restores the original service even if body throws, so later tests get
        // the normal answer again.
        try { body() } finally { ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", service) }
    }

    @Test fun readyCheckRowsTurnGreenAsTheirPermissionsAreGranted() {
        val controller = Robolectric.buildActivity(ReadyActivity::class.java).setup()
        val ready = controller.get()
        val battery = ready.findViewById<View>(R.id.rowBattery)
        assertEquals("나중에 하기", text(ready, R.id.later))
        // Each row's fix button opens the matching system screen. For battery, that screen is the
        // ignore-battery-optimizations request.
        battery.findViewById<Button>(R.id.rowFix).performClick()
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(ready).nextStartedActivity.action)

        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Pausing and resuming makes the screen re-check its permissions. The battery row then
        // turns green with a check mark, and its fix button is hidden.
        controller.pause().resume()
        val label = battery.findViewById<TextView>(R.id.rowLabel)
        assertEquals("✓  배터리 제한 없이 켜두기", label.text.toString())
        assertEquals(app.getColor(R.color.call_green), label.currentTextColor)
        assertEquals(View.GONE, battery.findViewById<View>(R.id.rowFix).visibility)

        // With battery and do-not-disturb granted, the summary asks for one more permission, and
        // the button still offers to do it later.
        notifications.setNotificationPolicyAccessGranted(true)
        controller.pause().resume()
        val dnd = ready.findViewById<View>(R.id.rowDnd).findViewById<TextView>(R.id.rowLabel)
        assertEquals("✓  방해금지 중에도 울리기", dnd.text.toString())
        assertEquals("1가지만 더 허용하면 됩니다.", text(ready, R.id.readySummary))
        assertEquals("나중에 하기", text(ready, R.id.later))

        // Only the resume inside the grant sees full-screen intents allowed. Once that is granted,
        // the summary says all is ready, and the button reads done and finishes the screen.
        grantFullScreenIntent { controller.pause().resume() }
        assertEquals("다 됐어요. 전화가 오면 울립니다.", text(ready, R.id.readySummary))
        assertEquals("완료", text(ready, R.id.later))
        ready.findViewById<Button>(R.id.later).performClick()
        assertTrue(ready.isFinishing)
    }
}
