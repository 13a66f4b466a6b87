package com.elvevex.myhomephone

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import app.call.AccountTask
import app.call.AnyMember
import app.call.CallUiHelper
import app.call.EventLog
import app.call.FamilyProfile
import app.call.FirebaseAuthProvider
import app.call.ConnectionChangeHandler
import app.call.GoogleSignInHandler
import app.call.GuardedClickListener
import app.call.InsetsPaddingListener
import app.call.MemberRef
import app.call.SignInFailureListener
import app.call.SignInResultHandler
import app.call.VerificationSentAction
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.firebase.auth.FirebaseAuth
import com.ksides.mandulonglong.R

/**
 * 부모 로그인 화면. Google 이나 이메일로 로그인한 뒤 계정으로 이 폰을 등록한다(/api/account/enter).
 * 새 계정은 이름·가족 이름·동의를 받고, 이미 가족이 있으면 이 폰을 누가 쓰는지 고른다.
 */
class ParentSignInActivity : Activity() {

    val auth: FirebaseAuth by lazy { FirebaseAuthProvider().invoke() as FirebaseAuth }

    /** True while a sign-in step runs; GuardedClickListener drops taps meanwhile. */
    @JvmField var loading = false

    lateinit var status: TextView
    lateinit var signInGroup: View
    lateinit var verifyGroup: View
    lateinit var profileGroup: View
    lateinit var chooseGroup: LinearLayout
    lateinit var emailInput: EditText
    lateinit var passwordInput: EditText
    lateinit var parentName: EditText
    lateinit var familyName: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parent_sign_in)
        status = findViewById(R.id.signInStatus)
        signInGroup = findViewById(R.id.signInGroup)
        verifyGroup = findViewById(R.id.verifyGroup)
        profileGroup = findViewById(R.id.profileGroup)
        chooseGroup = findViewById(R.id.chooseGroup)
        emailInput = findViewById(R.id.email)
        passwordInput = findViewById(R.id.password)
        parentName = findViewById(R.id.parentName)
        familyName = findViewById(R.id.familyName)
        findViewById<View>(R.id.signInContent).setOnApplyWindowInsetsListener(InsetsPaddingListener(0))

        findViewById<Button>(R.id.googleSignIn).setOnClickListener(GuardedClickListener(this, { requestGoogleCredential(true) }, 0))
        findViewById<Button>(R.id.emailSignIn).setOnClickListener(GuardedClickListener(this, {
            loading = true
            auth.signInWithEmailAndPassword(emailInput.text.toString().trim(), passwordInput.text.toString())
                .addOnSuccessListener(SignInResultHandler(this, 0))
                .addOnFailureListener(SignInFailureListener(this, 0))
        }, 1))
        findViewById<Button>(R.id.emailSignUp).setOnClickListener(GuardedClickListener(this, {
            loading = true
            auth.createUserWithEmailAndPassword(emailInput.text.toString().trim(), passwordInput.text.toString())
                .addOnSuccessListener(SignInResultHandler(this, 1))
                .addOnFailureListener(SignInFailureListener(this, 1))
        }, 1))
        findViewById<Button>(R.id.passwordReset).setOnClickListener(GuardedClickListener(this, {
            loading = true
            auth.sendPasswordResetEmail(emailInput.text.toString().trim())
                .addOnSuccessListener(SignInResultHandler(this, 2))
                .addOnFailureListener(SignInFailureListener(this, 3))
        }, 1))
        // "I clicked the link": the user is reloaded to see whether the address is verified now.
        findViewById<Button>(R.id.verifyDone).setOnClickListener(GuardedClickListener(this, {
            val user = auth.currentUser
            if (user == null) {
                showPanel(signInGroup)
            } else {
                loading = true
                user.reload()
                    .addOnSuccessListener(SignInResultHandler(this, 3))
                    .addOnFailureListener(SignInFailureListener(this, 4))
            }
        }, 2))
        findViewById<Button>(R.id.verifyResend).setOnClickListener(GuardedClickListener(this, { showVerifyStep() }, 2))
        findViewById<Button>(R.id.profileStart).setOnClickListener(GuardedClickListener(this, AccountTask(
            this,
            findViewById<CheckBox>(R.id.consentTerms),
            findViewById<CheckBox>(R.id.consentPrivacy),
            findViewById<CheckBox>(R.id.consentGuardian),
            3,
        ), 2))
        showPanel(signInGroup)
    }

    /** Asks Credential Manager for the phone's Google account; GoogleSignInHandler takes the answer. */
    fun requestGoogleCredential(filterByAuthorizedAccounts: Boolean) {
        loading = true
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(filterByAuthorizedAccounts)
            .build()
        CredentialManager.create(this).getCredentialAsync(
            this,
            GetCredentialRequest(listOf(option)),
            null,
            mainExecutor,
            GoogleSignInHandler(this, !filterByAuthorizedAccounts),
        )
    }

    /** Sends the verification mail; VerificationSentAction then shows the verify panel. */
    fun showVerifyStep() {
        val user = auth.currentUser
        if (user == null) {
            showPanel(signInGroup)
            return
        }
        loading = true
        user.sendEmailVerification()
            .addOnSuccessListener(VerificationSentAction(this, user)::invoke)
            .addOnFailureListener(SignInFailureListener(this, 5))
    }

    /**
     * Enters the signed-in account on this phone: the ID token goes to /api/account/enter
     * (ConnectionChangeHandler kind 2, then AccountTask), whose answer TaskRunnable kind 14 shows.
     * A null profile sends no name and no consent; a null who lets the server ask who uses the phone.
     */
    fun finishSignIn(profile: FamilyProfile?, who: MemberRef?) {
        val user = auth.currentUser
        if (user == null) {
            showPanel(signInGroup)
            return
        }
        loading = true
        user.getIdToken(true)
            .addOnSuccessListener(ConnectionChangeHandler(this, profile, who ?: AnyMember, 2))
            .addOnFailureListener(SignInFailureListener(this, 2))
    }

    /** Shows one of the four panels and hides the others. */
    fun showPanel(panel: View) {
        loading = false
        for (group in listOf(signInGroup, verifyGroup, profileGroup, chooseGroup)) {
            group.visibility = if (group === panel) View.VISIBLE else View.GONE
        }
    }

    /** An empty text clears the status line. */
    fun showMessage(text: String) = showLine(text, R.color.ink_sub)

    fun showError(text: String) = showLine(text, R.color.call_red)

    fun showError(text: String, e: Exception) {
        EventLog.log(this, "$text (${e.message})")
        showError(text)
    }

    private fun showLine(text: String, color: Int) {
        loading = false
        status.setTextColor(getColor(color))
        status.text = text
        status.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    fun makeLabel(text: String, sizeSp: Float, color: Int, bold: Boolean): TextView = TextView(this).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(getColor(color))
        if (bold) setTypeface(typeface, Typeface.BOLD)
        layoutParams = CallUiHelper.matchWidthParams().apply { topMargin = dp(10) }
    }

    /** A highlighted button is the signed-in parent's own entry. */
    fun makeButton(label: String, highlighted: Boolean, action: () -> Any?): Button = Button(this).apply {
        text = label
        isAllCaps = false
        setTextColor(getColor(if (highlighted) R.color.accent_text else R.color.ink))
        setBackgroundResource(if (highlighted) R.drawable.bg_chip else R.drawable.bg_row)
        layoutParams = CallUiHelper.matchWidthParams().apply { topMargin = dp(10) }
        setOnClickListener(GuardedClickListener(this@ParentSignInActivity, action, 0))
    }

    private fun dp(value: Int): Int = with(CallUiHelper) { dpToPx(value) }

    fun session() = Session()

    inner class Session {
        /**
         * This phone now belongs to the chosen family member, so the parent's sign-in does not stay on
         * it (the chooser tells the parent so).
         */
        fun markEnrolled() = auth.signOut()
    }

    companion object {
        fun addChoice(activity: ParentSignInActivity, view: View) = activity.chooseGroup.addView(view)
    }
}
