package com.elvevex.myhomephone

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ksides.mandulonglong.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EnrollTest {
    private val hub = TestHub()

    @After fun stop() = hub.stop()

    @Test fun inviteCodeRegistersThePhoneAndOpensHome() {
        val memberId = hub.addMember("민준")
        val (code, _) = hub.invite(memberId)
        val activity = Robolectric.buildActivity(EnrollActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.chooseInvite).performClick()
        activity.findViewById<EditText>(R.id.code).setText("123456".takeIf { it == code } ?: "000000")
        activity.findViewById<EditText>(R.id.deviceName).setText("민준 폰")
        activity.findViewById<Button>(R.id.submit).performClick()
        TestHub.waitUntil("wrong code message") { activity.findViewById<Button>(R.id.submit).isEnabled }
        assertTrue(activity.findViewById<TextView>(R.id.status).text.isNotEmpty())
        assertEquals("", TestHub.prefs().getString("deviceId", ""))

        activity.findViewById<EditText>(R.id.code).setText(code)
        activity.findViewById<Button>(R.id.submit).performClick()
        TestHub.waitUntil("registered") { TestHub.prefs().getString("memberId", "") == memberId }
        assertTrue(TestHub.prefs().getString("deviceId", "")!!.isNotEmpty())
        TestHub.waitUntil("home opened") {
            shadowOf(activity).peekNextStartedActivity()?.component?.className == HomeActivity::class.java.name
        }
    }
}
