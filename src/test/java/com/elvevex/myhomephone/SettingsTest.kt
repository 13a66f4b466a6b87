/*
 * Covers SettingsActivity: the display-mode row and how the screens theme themselves from it, the
 * lockDial row, the version row fed by the hub's version info, and family deletion by a head
 * versus a plain member. Rows are found by walking the view tree for a LinearLayout whose first
 * child is a TextView with the row's title. The row's second child shows its value. The deletion
 * tests first sign up through ParentSignInActivity, then pass through two dialogs, the second
 * asking for a typed word. Results are checked through prefs, notifications, toasts, started
 * intents and the hub's family list.
 */
package com.elvevex.myhomephone

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.ksides.mandulonglong.R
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val hub = TestHub()
    private val app = RuntimeEnvironment.getApplication()

    @After fun stop() = hub.stop()

    private fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /** The settings row titled [title], or null. */
    private fun row(view: View, title: String): LinearLayout? {
        // A depth-first search that returns the first matching row in child order, including
        // nested rows, and null when nothing matches.
        if (view is LinearLayout && (view.getChildAt(0) as? TextView)?.text == title) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) row(view.getChildAt(i), title)?.let { return it }
        return null
    }

    private fun row(activity: SettingsActivity, title: String) = row(activity.window.decorView, title)!!

    /**
     * The cast assumes the value sits in child index 1 as a TextView. A row laid out differently
     * fails here.
     */
    private fun value(activity: SettingsActivity, title: String) = (row(activity, title).getChildAt(1) as TextView).text.toString()

    /**
     * isLightTheme is a boolean attribute stored in data, where any nonzero value means true.
     */
    private fun isLightTheme(activity: SettingsActivity) =
        TypedValue().also { activity.theme.resolveAttribute(android.R.attr.isLightTheme, it, true) }.data != 0

    @Test fun displayModeRowCyclesAndTheScreensFollowIt() {
        var settings = open()
        assertEquals("밝게", value(settings, "화면 모드"))
        assertTrue(isLightTheme(settings))
        val uiMode = shadowOf(app.getSystemService(UiModeManager::class.java))
        // Each tap moves the mode one step: dark, then system, then light. Three taps bring the
        // mode back to where it started.
        for ((mode, label, night) in listOf(
            Triple("dark", "어둡게", UiModeManager.MODE_NIGHT_YES),
            Triple("system", "폰 설정 따름", UiModeManager.MODE_NIGHT_AUTO),
            Triple("light", "밝게", UiModeManager.MODE_NIGHT_NO),
        )) {
            row(settings, "화면 모드").performClick()
            assertEquals(mode, app.getSharedPreferences("appearance", 0).getString("mode", ""))
            assertEquals(night, uiMode.applicationNightMode)
            // Robolectric hands the started screens back newest first.
            assertEquals(SettingsActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
            assertEquals(HomeActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
            // The settings screen finishes itself after a mode change, so a fresh one is opened to
            // read the new label and theme.
            assertTrue(settings.isFinishing)
            settings = open()
            assertEquals(label, value(settings, "화면 모드"))
            // Only dark gives a dark theme here. The system mode resolves to light because this
            // test runs without the night qualifier.
            assertEquals(mode != "dark", isLightTheme(settings))
        }
    }

    /** The night qualifier stands for the mode the app sets when 어둡게 is chosen. */
    @Config(qualifiers = "night")
    @Test fun darkModeScreensAreDarkWithReadableText() {
        // commit writes synchronously, so every screen reads dark from its first inflation.
        app.getSharedPreferences("appearance", 0).edit().putString("mode", "dark").commit()
        val grandma = hub.addMember("할머니")
        hub.enrollApp("손주")
        for (screen in listOf(
            Robolectric.buildActivity(HomeActivity::class.java),
            Robolectric.buildActivity(SettingsActivity::class.java),
            Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("peer", grandma).putExtra("name", "할머니")),
            Robolectric.buildActivity(FamilyActivity::class.java),
        )) {
            // visible() attaches the window so that isShown works. The first child of
            // android.R.id.content is the screen's own root layout.
            val root = screen.setup().visible().get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
            // Relative luminance runs from 0 to 1; a background below 0.05 counts as dark here.
            val bg = Color.valueOf((root.background as ColorDrawable).color).luminance()
            assertTrue(bg < 0.05f)
            val texts = root.all<TextView>().filter { it.isShown && it.text.isNotEmpty() }
            assertTrue(texts.isNotEmpty())
            // Each text keeps a contrast of at least 4.5 to 1 against the background.
            for (text in texts) assertTrue(text.text.toString(), (Color.valueOf(text.currentTextColor).luminance() + 0.05f) / (bg + 0.05f) >= 4.5f)
        }
    }

    @Test fun lockDialRowFlipsTheStoredValueAndTheQuickDialNotification() {
        hub.addMember("할머니")
        hub.enrollApp("손주")
        hub.startStandby()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertNull(notifications.getNotification(40))
        val settings = open()
        assertEquals("꺼짐", value(settings, "잠겨 있어도 전화 걸기"))

        row(settings, "잠겨 있어도 전화 걸기").performClick()
        assertTrue(TestHub.prefs().getBoolean("lockDial", false))
        assertNotNull(notifications.getNotification(40))
        // A newly opened screen shows 켜짐, so the row reads the stored value when the screen opens.
        assertEquals("켜짐", value(open(), "잠겨 있어도 전화 걸기"))

        row(open(), "잠겨 있어도 전화 걸기").performClick()
        assertFalse(TestHub.prefs().getBoolean("lockDial", true))
        assertNull(notifications.getNotification(40))
    }

    @Test fun newerVersionOnTheHubShowsTheUpdateRowThatDownloadsIt() {
        val settings = open()
        // With the hub's initial version, the row shows the installed version followed by 최신 버전.
        TestHub.waitUntil("version checked") { value(settings, "버전") == "0.8.1 · 최신 버전" }

        // Once the hub reports a newer version, a fresh screen shows the arrow form. Tapping the
        // row opens the hub's /dl/ path for that file with ACTION_VIEW.
        hub.server.setVersion(14, "0.9.0", "mandulonglong-0.9.0.apk")
        val again = open()
        TestHub.waitUntil("update row") { value(again, "버전") == "0.8.1 → 0.9.0 업데이트" }
        row(again, "버전").performClick()
        val download = shadowOf(again).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals(hub.url + "/dl/mandulonglong-0.9.0.apk", download.dataString)
    }

    @Test fun playStoreInstallNeverShowsTheUpdateRow() {
        // Marks the app as installed and initiated by the Play Store package.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        hub.server.setVersion(14, "0.9.0")
        val settings = open()
        // A short real sleep gives any background version check time to finish, and idleMain runs
        // what it posted. The row must still show the store label and stay unclickable.
        Thread.sleep(300)
        TestHub.idleMain()
        assertEquals("0.8.1 · 플레이스토어", value(settings, "버전"))
        assertFalse(row(settings, "버전").isClickable)
        // latest stays 0, so no hub version was stored in the update prefs.
        assertEquals(0, app.getSharedPreferences("update", 0).getInt("latest", 0))
    }

    /** Signs a parent up through the app's sign-in screen, making a new family with the parent as its head. */
    private fun signUpAsHead(email: String, password: String, family: String) {
        val signIn = Robolectric.buildActivity(ParentSignInActivity::class.java).setup().get()
        signIn.findViewById<EditText>(R.id.email).setText(email)
        signIn.findViewById<EditText>(R.id.password).setText(password)
        signIn.findViewById<Button>(R.id.emailSignUp).performClick()
        // idleMain lets the sign-up request post its result before the address is marked verified.
        TestHub.idleMain()
        FirebaseAuth.applyVerification(email)
        signIn.findViewById<Button>(R.id.verifyDone).performClick()
        TestHub.waitUntil("profile step") { signIn.profileGroup.visibility == View.VISIBLE }
        signIn.parentName.setText("엄마")
        signIn.familyName.setText(family)
        // All three consents must be ticked, or profileStart refuses to register.
        for (id in listOf(R.id.consentTerms, R.id.consentPrivacy, R.id.consentGuardian)) signIn.findViewById<CheckBox>(id).isChecked = true
        signIn.findViewById<Button>(R.id.profileStart).performClick()
        // Registration is finished once a deviceId is stored.
        TestHub.waitUntil("registered as head") { TestHub.prefs().getString("deviceId", "") != "" }
    }

    /** Taps the delete row, goes on in the first dialog and types [word] into the confirmation. */
    private fun deleteFamily(settings: SettingsActivity, word: String) {
        // Uses the nullable row overload, so a row that is not there yet keeps the poll going
        // instead of throwing.
        TestHub.waitUntil("delete row") { row(settings.window.decorView, "가족과 계정 삭제") != null }
        row(settings, "가족과 계정 삭제").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // idleMain lets the first dialog's handler show the confirmation dialog before
        // getLatestDialog reads it.
        TestHub.idleMain()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // Depth-first search for the first EditText in the dialog's view tree.
        fun field(view: View): EditText? = view as? EditText
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }
        field(confirm.window!!.decorView)!!.setText(word)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Becomes true only once clearApplicationUserData has been called through ActivityManager.
     */
    private fun dataCleared() = shadowOf(app.getSystemService(ActivityManager::class.java)).isApplicationUserDataCleared

    @Test fun headDeletesTheFamilyAfterTypingTheConfirmationWord() {
        val email = "head-${System.nanoTime()}@settings.test"
        signUpAsHead(email, "secret-1", "지우는집")
        val standby = hub.startStandby()
        // Clears earlier starts, so the next started service is the STOP the deletion queues.
        shadowOf(app).clearStartedServices()
        deleteFamily(open(), "삭제")

        TestHub.waitUntil("data cleared") { dataCleared() }
        assertFalse("지우는집" in hub.server.familyNames())
        val stop = shadowOf(app).nextStartedService
        assertEquals("com.elvevex.myhomephone.STOP", stop.action)
        // Feeds STOP to the running standby service by hand. The service must then stop itself.
        standby.onStartCommand(stop, 0, 2)
        assertTrue(shadowOf(standby).isStoppedBySelf)
        // After the deletion, the parent's account no longer accepts its password.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret-1").isSuccessful)
    }

    @Test fun deleteNeedsTheExactWordAndAHead() {
        hub.enrollApp("막내")
        val settings = open()
        val toasts = ShadowToast.shownToastCount()
        // With a space inside the word, nothing happens at all, not even a toast, so the toast
        // count stays at the baseline.
        deleteFamily(settings, "삭 제")
        Thread.sleep(300)
        TestHub.idleMain()
        assertEquals(toasts, ShadowToast.shownToastCount())

        deleteFamily(settings, "삭제")
        TestHub.waitUntil("refusal shown") { ShadowToast.shownToastCount() > toasts }
        // The exact word on a phone that is not the head shows this refusal. The family stays on
        // the hub, no data is cleared and no STOP is queued.
        assertEquals("이 폰에는 가족 관리 권한이 없어요. 가장에게 요청하세요.", ShadowToast.getTextOfLatestToast())
        assertTrue("우리집" in hub.server.familyNames())
        assertFalse(dataCleared())
        assertFalse(shadowOf(app).allStartedServices.any { it.action == "com.elvevex.myhomephone.STOP" })
    }
}
