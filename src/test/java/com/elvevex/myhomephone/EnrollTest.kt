/*
 * Drives the enrolment screen against a TestHub through each of its entry paths: a typed invite
 * code, an invite link opened as a view intent, an invite carried by the install referrer, and a
 * hidden admin set-up reached by a long press on the title. Success is judged by the memberId and
 * deviceId saved in the app's preferences and by HomeActivity being the next started activity. A
 * refusal is judged by the status text, a button enabled again, and an empty deviceId. Hub answers
 * are awaited with TestHub.waitUntil, and long presses are timed by advancing the main looper's
 * clock.
 */
package com.elvevex.myhomephone

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ksides.mandulonglong.R
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EnrollTest {
    private val hub = TestHub()

    /**
     * Shuts the hub down after each test.
     */
    @After fun stop() = hub.stop()

    @Test fun inviteCodeRegistersThePhoneAndOpensHome() {
        val memberId = hub.addMember("민준")
        val (code, _) = hub.invite(memberId)
        val activity = Robolectric.buildActivity(EnrollActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.chooseInvite).performClick()
        // Picks a code sure to differ from the real one: if the hub issued 000000, then 111111 is
        // typed instead.
        activity.findViewById<EditText>(R.id.code).setText("000000".takeIf { it != code } ?: "111111")
        activity.findViewById<EditText>(R.id.deviceName).setText("민준 폰")
        activity.findViewById<Button>(R.id.submit).performClick()
        // The submit button becomes enabled again once the hub's refusal has come back.
        TestHub.waitUntil("wrong code message") { activity.findViewById<Button>(R.id.submit).isEnabled }
        assertTrue(activity.findViewById<TextView>(R.id.status).text.isNotEmpty())
        // A refused code leaves no device id saved.
        assertEquals("", TestHub.prefs().getString("deviceId", ""))

        activity.findViewById<EditText>(R.id.code).setText(code)
        activity.findViewById<Button>(R.id.submit).performClick()
        TestHub.waitUntil("registered") { TestHub.prefs().getString("memberId", "") == memberId }
        assertTrue(TestHub.prefs().getString("deviceId", "")!!.isNotEmpty())
        // peekNextStartedActivity leaves the intent in the queue, so the check can repeat until
        // the launch appears.
        TestHub.waitUntil("home opened") {
            shadowOf(activity).peekNextStartedActivity()?.component?.className == HomeActivity::class.java.name
        }
    }

    @Test fun inviteLinkPreviewsFamilyAndJoinsWithOneTap() {
        val memberId = hub.addMember("서연")
        val (_, token) = hub.invite(memberId)
        // A push token saved before joining must afterwards be recorded as synced with the hub.
        TestHub.prefs().edit().putString("pushToken", "fcm-서연").commit()
        val activity = openLink(token)
        TestHub.waitUntil("preview") { activity.findViewById<View>(R.id.linkJoin).isEnabled }
        // The preview names, on two lines, the family and the member the link was made for.
        assertEquals("우리집 가족의\n서연 님으로 들어갑니다", activity.findViewById<TextView>(R.id.linkWho).text.toString())

        activity.findViewById<Button>(R.id.linkJoin).performClick()
        TestHub.waitUntil("registered") { TestHub.prefs().getString("memberId", "") == memberId }
        TestHub.waitUntil("home opened") {
            shadowOf(activity).peekNextStartedActivity()?.component?.className == HomeActivity::class.java.name
        }
        TestHub.waitUntil("push token synced") { TestHub.prefs().getString("pushTokenSynced", "") == "fcm-서연" }
    }

    @Test fun endedLinkShowsItsMessageAndStays() {
        val ended = "초대가 끝났거나 이미 사용됐어요. 초대한 분께 새 초대를 부탁해 주세요."
        // A 64-character token the hub never issued is refused in the same way as an ended invite,
        // and the role chooser is shown again.
        val unknown = openLink("ab".repeat(32))
        TestHub.waitUntil("unknown link refused") { unknown.findViewById<View>(R.id.chooserGroup).isShown }
        assertEquals(ended, unknown.findViewById<TextView>(R.id.status).text.toString())
        // Back from a role clears the message for good.
        unknown.findViewById<Button>(R.id.chooseInvite).performClick()
        unknown.onBackPressed()
        assertEquals("", unknown.findViewById<TextView>(R.id.status).text.toString())

        // A link used up between its preview and the tap on join.
        val (_, token) = hub.invite(hub.addMember("하준"))
        val activity = openLink(token)
        TestHub.waitUntil("preview") { activity.findViewById<View>(R.id.linkJoin).isEnabled }
        // Redeeming the token directly at the hub uses it up after the preview was fetched, so the
        // app's later join is refused.
        hub.post("/api/invites/redeem", JSONObject().put("token", token).put("displayName", "다른 폰").put("pushToken", ""))
        activity.findViewById<Button>(R.id.linkJoin).performClick()
        // The join button becoming enabled again marks the refusal, and nothing is saved.
        TestHub.waitUntil("join refused") { activity.findViewById<View>(R.id.linkJoin).isEnabled }
        assertEquals(ended, activity.findViewById<TextView>(R.id.status).text.toString())
        assertEquals("", TestHub.prefs().getString("deviceId", ""))
    }

    @Test fun installReferrerInviteIsPreviewedOnce() {
        val (_, token) = hub.invite(hub.addMember("도윤"))
        // The referrer string carries the invite token as its invite parameter.
        playStoreReferrer("utm_source=invite&invite=$token")
        // Built with no intent, the activity must take the token from the referrer and show the
        // link preview.
        val activity = Robolectric.buildActivity(EnrollActivity::class.java).setup().get()
        TestHub.waitUntil("preview") { activity.findViewById<View>(R.id.linkJoin).isEnabled }
        assertTrue(activity.findViewById<View>(R.id.linkGroup).isShown)
        assertEquals(token, activity.inviteToken)
        // The install preferences record that the referrer has been read.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("install", Context.MODE_PRIVATE)
            .getBoolean("referrerRead", false))
    }

    @Test fun hiddenAdminSetUpRegistersAnAdminPhone() {
        val activity = Robolectric.buildActivity(EnrollActivity::class.java).setup().get()
        val title = activity.findViewById<TextView>(R.id.title)
        // A short press does nothing; a 5-second press opens the admin set-up.
        touch(title, MotionEvent.ACTION_DOWN)
        // Four seconds held and then released, plus two idle seconds, never makes one continuous
        // five-second press, so the admin group stays hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        touch(title, MotionEvent.ACTION_UP)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(activity.findViewById<View>(R.id.adminGroup).isShown)
        touch(title, MotionEvent.ACTION_DOWN)
        // A new press held for five seconds opens the admin group.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(activity.findViewById<View>(R.id.adminGroup).isShown)

        activity.findViewById<EditText>(R.id.adminPassword).setText(hub.adminPassword)
        activity.findViewById<EditText>(R.id.adminMemberName).setText("아빠")
        // No device name is typed here. The hub then records the device as the member's name
        // followed by 폰.
        activity.findViewById<Button>(R.id.adminSubmit).performClick()
        TestHub.waitUntil("home opened") {
            shadowOf(activity).peekNextStartedActivity()?.component?.className == HomeActivity::class.java.name
        }
        // The admin state is read with the same password. Its first member is the new head, whose
        // memberId matches the one saved on the phone.
        val state = hub.post("/api/admin/state", JSONObject().put("auth", JSONObject().put("password", hub.adminPassword)))
        val dad = state.getJSONArray("members").getJSONObject(0)
        assertEquals("아빠" to "head", dad.getString("name") to dad.getString("role"))
        assertEquals(dad.getString("memberId"), TestHub.prefs().getString("memberId", ""))
        assertEquals("아빠 폰", dad.getJSONArray("devices").getJSONObject(0).getString("displayName"))
    }

    @Test fun wrongAdminPasswordShowsItsMessageThenLocksOut() {
        val activity = Robolectric.buildActivity(EnrollActivity::class.java).setup().get()
        touch(activity.findViewById(R.id.title), MotionEvent.ACTION_DOWN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        activity.findViewById<EditText>(R.id.adminMemberName).setText("엄마")
        activity.findViewById<EditText>(R.id.adminPassword).setText("wrong")
        val submit = activity.findViewById<Button>(R.id.adminSubmit)
        val status = activity.findViewById<TextView>(R.id.status)
        // Six wrong submissions in a row, each awaited until the button returns, collect the
        // status text after every answer.
        val messages = (1..6).map {
            submit.performClick()
            TestHub.waitUntil("answer $it") { submit.isEnabled }
            status.text.toString()
        }
        // The first five answers report a wrong password and the sixth reports a ten-minute
        // lockout. The form stays open and nothing is saved.
        assertEquals(List(5) { "관리자 암호가 맞지 않아요." }, messages.take(5))
        assertEquals("시도가 많아 잠겼어요. 10분 뒤에 다시 해주세요.", messages[5])
        assertTrue(activity.findViewById<View>(R.id.adminGroup).isShown)
        assertEquals("", TestHub.prefs().getString("deviceId", ""))
    }

    /**
     * Opens the enrolment screen from a view intent whose path is /i/ followed by the token, as a
     * shared invite link does.
     */
    private fun openLink(token: String): EnrollActivity = Robolectric.buildActivity(EnrollActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/i/$token"))).setup().get()

    private fun touch(view: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are both the current uptime, at point (1, 1) with no modifier
        // state. The event is dispatched straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1f, 1f, 0))
    }

    /** The Play Store's install-referrer service on this phone, answering [referrer]. */
    private fun playStoreReferrer(referrer: String) {
        val app = RuntimeEnvironment.getApplication()
        // Component of the Play Store's install-referrer service, which the referrer client binds
        // to.
        val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        // Installs the store package with the same number in both the deprecated and the long
        // version field.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = component.packageName
            @Suppress("DEPRECATION")
            versionCode = 83_000_000
            longVersionCode = 83_000_000
        })
        // Lets the bind intent resolve to the service component.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(component),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = component.packageName; name = component.className } })
        // Any bind to the component receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(component, object : Binder() {
            // Every transaction gets the same reply whatever its code: no exception, then 1
            // marking a non-null result, then a Bundle holding the referrer under
            // install_referrer.
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                reply!!.writeNoException()
                reply.writeInt(1)
                Bundle().apply { putString("install_referrer", referrer) }.writeToParcel(reply, 0)
                return true
            }
        })
    }
}
