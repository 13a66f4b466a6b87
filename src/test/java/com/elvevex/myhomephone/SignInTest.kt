/*
 * Walks ParentSignInActivity through email sign-up and verification, Google sign-in across several
 * phones, and its failure messages, against TestHub and the test FirebaseAuth. The activity moves
 * through its groups: sign-in, verify, profile and choose. The tests wait on each group's isShown
 * and read messages from the status TextView. A Google account is supplied through the
 * myhome.googleAccount system property. stop clears that property and the Firebase sign-in before
 * stopping the hub, so neither carries into the next test. Reaching home is detected by draining
 * started activities, and the family API is queried with the stored deviceId and token.
 */
package com.elvevex.myhomephone

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.ksides.mandulonglong.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val hub = TestHub()
    /**
     * nanoTime gives each test its own address, so an account created in one test is distinct from
     * accounts created in the others.
     */
    private val email = "parent${System.nanoTime()}@mail.example"

    @After fun stop() {
        System.clearProperty("myhome.googleAccount")
        FirebaseAuth.getInstance().signOut()
        hub.stop()
    }

    @Test fun newParentSignsUpByEmailVerifiesCreatesFamilyAndLandsHome() {
        val enroll = Robolectric.buildActivity(EnrollActivity::class.java).setup().get()
        enroll.findViewById<Button>(R.id.chooseAdmin).performClick()
        // The intent started by chooseAdmin on EnrollActivity builds the sign-in screen, so the
        // flow begins as it would from the enrol screen.
        val activity = Robolectric.buildActivity(ParentSignInActivity::class.java,
            shadowOf(enroll).nextStartedActivity).setup().get()
        activity.findViewById<EditText>(R.id.email).setText(email)
        activity.findViewById<EditText>(R.id.password).setText("secret-1")
        activity.findViewById<Button>(R.id.emailSignUp).performClick()
        TestHub.waitUntil("verify step") { activity.verifyGroup.isShown }
        assertEquals("$email 로 확인 메일을 보냈어요.", status(activity))

        activity.findViewById<Button>(R.id.verifyDone).performClick()
        // Pressing verifyDone before the address is verified keeps the verify step and shows a
        // not-yet message.
        TestHub.waitUntil("not yet verified") { status(activity).startsWith("아직 링크를 누르지 않은") }
        FirebaseAuth.applyVerification(email)
        activity.findViewById<Button>(R.id.verifyDone).performClick()
        TestHub.waitUntil("profile step") { activity.profileGroup.isShown }

        activity.parentName.setText("엄마")
        activity.familyName.setText("햇살네")
        activity.findViewById<Button>(R.id.profileStart).performClick()
        // Without all three consents, profileStart only sets this message and registers nothing.
        assertEquals("세 가지 모두 동의해야 시작할 수 있어요.", status(activity))
        for (id in listOf(R.id.consentTerms, R.id.consentPrivacy, R.id.consentGuardian)) {
            activity.findViewById<CheckBox>(id).isChecked = true
        }
        activity.findViewById<Button>(R.id.profileStart).performClick()
        // homeOpened turns the whole started-activity queue into a list before checking it. toList
        // forces a full drain, so a later call only sees activities started after this one.
        TestHub.waitUntil("home opened") { homeOpened() }
        assertTrue(TestHub.prefs().getString("deviceId", "")!!.isNotEmpty())
        // The family state fetched with this phone's credentials carries the family name chosen in
        // the profile step.
        assertEquals("햇살네", hub.post("/api/family/state", auth()).getString("familyName"))
    }

    @Test fun returningParentWithGooglePicksWhoUsesThePhone() {
        // With the property set, googleSignIn uses this address instead of reporting that there is
        // no account.
        System.setProperty("myhome.googleAccount", email)
        // The parent's own phone makes the family.
        val own = signInWithGoogle()
        TestHub.waitUntil("profile step") { own.profileGroup.isShown }
        own.parentName.setText("아빠")
        for (id in listOf(R.id.consentTerms, R.id.consentPrivacy, R.id.consentGuardian)) {
            own.findViewById<CheckBox>(id).isChecked = true
        }
        own.findViewById<Button>(R.id.profileStart).performClick()
        TestHub.waitUntil("home opened") { homeOpened() }

        // A second phone, for a new member of the family.
        TestHub.prefs().edit().clear().commit()
        // Prefs were cleared first, so this run acts as a different phone with no deviceId or
        // memberId.
        val second = signInWithGoogle()
        TestHub.waitUntil("who uses this phone") { second.chooseGroup.isShown }
        // The family so far has only the head, shown as 아빠 (나), plus the add option.
        assertEquals(listOf("아빠 (나)", "+ 새 가족 추가"), choices(second))
        choice(second, "+ 새 가족 추가").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The add dialog holds a text field for the new member's name; findEditText takes the
        // first one it finds.
        findEditText(dialog.window!!.decorView)!!.setText("지우")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHub.waitUntil("home opened") { homeOpened() }
        val childId = TestHub.prefs().getString("memberId", "")!!
        assertNotEquals("", childId)
        // The child's phone keeps no parent sign-in.
        assertNull(FirebaseAuth.getInstance().currentUser)

        // A third phone, for that member.
        TestHub.prefs().edit().clear().commit()
        val third = signInWithGoogle()
        TestHub.waitUntil("who uses this phone") { third.chooseGroup.isShown }
        // The child added on the second phone now appears between the head and the add option.
        assertEquals(listOf("아빠 (나)", "지우", "+ 새 가족 추가"), choices(third))
        choice(third, "지우").performClick()
        TestHub.waitUntil("home opened") { homeOpened() }
        // Picking an existing member registers this phone under that same memberId.
        assertEquals(childId, TestHub.prefs().getString("memberId", ""))
    }

    @Test fun wrongPasswordShowsItsMessageAndUnverifiedMailAsksToVerify() {
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, "secret-1")
        auth.signOut()
        val activity = Robolectric.buildActivity(ParentSignInActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.email).setText(email)
        activity.findViewById<EditText>(R.id.password).setText("secret-2")
        activity.findViewById<Button>(R.id.emailSignIn).performClick()
        TestHub.waitUntil("wrong password") { status(activity) == "로그인하지 못했어요. 이메일과 비밀번호를 확인해 주세요." }
        // The reset uses the address still in the email field.
        activity.findViewById<Button>(R.id.passwordReset).performClick()
        TestHub.waitUntil("reset mail") { status(activity) == "비밀번호를 다시 정하는 메일을 보냈어요." }

        activity.findViewById<EditText>(R.id.password).setText("secret-1")
        activity.findViewById<Button>(R.id.emailSignIn).performClick()
        TestHub.waitUntil("verify step") { activity.verifyGroup.isShown }
        // A correct password on an unverified address leads to the verify step and registers
        // nothing, so deviceId stays empty.
        assertEquals("", TestHub.prefs().getString("deviceId", ""))
    }

    @Test fun noGoogleAccountShowsItsMessage() {
        val activity = Robolectric.buildActivity(ParentSignInActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.googleSignIn).performClick()
        // Without the property there is no account to use, so the message appears and the sign-in
        // group stays shown.
        TestHub.waitUntil("no Google account") { status(activity).startsWith("이 폰에 Google 계정이 없어요.") }
        assertTrue(activity.findViewById<View>(R.id.signInGroup).isShown)
    }

    @Test fun tooManyDevicesShowsItsMessage() {
        // An account whose family has ten phones entered by the parent's sign-in.
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, "secret-1")
        FirebaseAuth.applyVerification(email)
        auth.signInWithEmailAndPassword(email, "secret-1")
        // The ID token lets the test call the hub's account API directly as this parent.
        val idToken = auth.currentUser!!.getIdToken(true).result.token
        // The first entry creates the family with the parent's name and all three consents. The
        // nine that follow register more phones, ten in all.
        hub.post("/api/account/enter", JSONObject().put("idToken", idToken).put("displayName", "폰 1")
            .put("parentName", "엄마").put("familyName", "").put("consent",
                JSONObject().put("terms", true).put("privacy", true).put("guardian", true)))
        repeat(9) { hub.post("/api/account/enter", JSONObject().put("idToken", idToken).put("displayName", "폰")) }
        auth.signOut()

        val activity = Robolectric.buildActivity(ParentSignInActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.email).setText(email)
        activity.findViewById<EditText>(R.id.password).setText("secret-1")
        activity.findViewById<Button>(R.id.emailSignIn).performClick()
        TestHub.waitUntil("who uses this phone") { activity.chooseGroup.isShown }
        // Choosing the parent's own entry tries to add an eleventh phone, which gets the too-many
        // message and no deviceId.
        choice(activity, "엄마 (나)").performClick()
        TestHub.waitUntil("too many devices") {
            status(activity) == "이 계정으로 등록된 폰이 너무 많아요. 가족 관리에서 안 쓰는 폰을 정리해 주세요."
        }
        assertEquals("", TestHub.prefs().getString("deviceId", ""))
    }

    private fun signInWithGoogle(): ParentSignInActivity =
        Robolectric.buildActivity(ParentSignInActivity::class.java).setup().get().also {
            it.findViewById<Button>(R.id.googleSignIn).performClick()
        }

    private fun status(activity: ParentSignInActivity) =
        activity.findViewById<TextView>(R.id.signInStatus).text.toString()

    /** Whether the home screen was started since the last look. */
    private fun homeOpened() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .toList().any { it.component?.className == HomeActivity::class.java.name }

    /**
     * Only Button children of the group count; other views in it are skipped.
     */
    private fun buttons(group: LinearLayout) = (0 until group.childCount).map { group.getChildAt(it) }.filterIsInstance<Button>()

    private fun choices(activity: ParentSignInActivity) = buttons(activity.chooseGroup).map { it.text.toString() }

    /**
     * first throws if no button carries the label, which fails the test.
     */
    private fun choice(activity: ParentSignInActivity, label: String) = buttons(activity.chooseGroup).first { it.text == label }

    /**
     * Depth-first search that returns the first EditText in child order, or null if there is none.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    /** The registered phone's credentials for the hub's family API. */
    private fun auth() = JSONObject().put("auth", JSONObject()
        .put("deviceId", TestHub.prefs().getString("deviceId", "")).put("token", TestHub.prefs().getString("token", "")))
}
