package com.elvevex.myhomephone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.call.CallHelper
import app.call.EnrollClickListener
import app.call.EnrollMode
import app.call.IconRenderer
import app.call.InviteApi
import app.call.BackgroundJob
import app.call.TouchListener
import app.listeners.MissedCall
import com.ksides.mandulonglong.R
import kotlin.concurrent.thread
import com.android.installreferrer.api.InstallReferrerClient

/**
 * 기기 등록 화면. 첫 화면에서 초대 코드 입력 / 관리자로 시작 중 하나를 고르고,
 * 딥링크로 받은 초대가 있으면 그 초대에 합류하는 화면을 보인다.
 */
class EnrollActivity : Activity() {
    /**
     * Null means the chooser is showing. Each non-null value shows exactly one of the four groups.
     */
    var role: EnrollMode? = null // 고른 방식. 선택 전에는 null(선택 화면).
    var inviteToken: String? = null // 딥링크로 받은 초대 토큰.
    @JvmField
    val handler = Handler(Looper.getMainLooper())
    lateinit var titleView: TextView
    lateinit var status: TextView
    var statusText: String? = null

    lateinit var codeInput: EditText
    lateinit var deviceNameInput: EditText
    lateinit var submitButton: Button
    lateinit var adminPasswordInput: EditText
    lateinit var adminMemberInput: EditText
    lateinit var adminDeviceInput: EditText

    /** 이미 등록된 폰이면 대기를 켜고 홈 화면을 띄운 뒤 이 화면을 닫는다. */
    fun openHomeIfRegistered(): Boolean {
        // Returns false and leaves the screen untouched when the phone is not registered.
        if (!CallHelper.isRegistered(this)) return false
        // 대기 토글을 켜고 대기 서비스를 띄운다.
        applicationContext.getSharedPreferences("myhome-phone", Context.MODE_PRIVATE)
            .edit().putBoolean("standbyEnabled", true).apply()
        StandbyService.start(this)
        startActivity(
            Intent(this, HomeActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("callId", "")
        )
        finish()
        return true
    }

    fun updateRoleViews() {
        findViewById<View>(R.id.chooserGroup).visibility = if (role == null) View.VISIBLE else View.GONE
        findViewById<View>(R.id.enrollGroup).visibility = if (role == EnrollMode.INVITE) View.VISIBLE else View.GONE
        findViewById<View>(R.id.adminGroup).visibility = if (role == EnrollMode.ADMIN) View.VISIBLE else View.GONE
        findViewById<View>(R.id.linkGroup).visibility = if (role == EnrollMode.LINK) View.VISIBLE else View.GONE
        // This `when` must stay exhaustive, so any new EnrollMode value needs its own title here.
        titleView.text = when (role) {
            null -> "만두롱롱"
            EnrollMode.ADMIN -> "관리자로 시작"
            EnrollMode.INVITE -> "초대 코드 입력"
            EnrollMode.LINK -> "초대를 받았어요"
        }
        status.text = statusText.orEmpty()
    }

    /**
     * 딥링크로 받은 초대 토큰을 확인한다. 이미 등록된 폰이면 안내만 띄우고 멈춘다.
     */
    fun handleInviteLink(token: String?) {
        if (token == null) return
        // A registered phone never stores the token or switches to LINK, so inviteToken stays as it
        // was.
        if (CallHelper.isRegistered(this)) {
            statusText = null
            Toast.makeText(
                this,
                "이 폰은 이미 등록돼 있어요. 다른 가족으로 들어가려면 먼저 앱 데이터를 지워야 해요.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        inviteToken = token
        role = EnrollMode.LINK
        findViewById<TextView>(R.id.linkWho).text = "초대를 확인하는 중…"
        // Join stays disabled while the preview check is running.
        findViewById<View>(R.id.linkJoin).isEnabled = false
        updateRoleViews()
        // The preview check runs on a separate thread so the main thread is not blocked.
        thread(name = "invite-preview") { BackgroundJob(token, this).invoke() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleInviteLink(InviteApi.parseInviteToken(intent.data))
    }

    // 등록돼 있으면 홈으로 넘어가고, 아니면 화면을 갱신한다.
    override fun onResume() {
        super.onResume()
        // When registered, this activity has already finished, so the views are not updated.
        if (openHomeIfRegistered()) return
        updateRoleViews()
    }

    override fun onPause() {
        // Drops every delayed callback and message on this handler, not just one kind.
        handler.removeCallbacksAndMessages(null) // 벗어난 화면에서 남은 지연을 모두 지운다.
        super.onPause()
    }

    // 역할 선택 화면에서 뒤로 가면 바로 닫지 않고 선택을 풀어 돌아간다.
    override fun onBackPressed() {
        // Once registered, or from the chooser itself, back behaves normally.
        if (!CallHelper.isRegistered(this) && role != null) {
            role = null
            statusText = null
            updateRoleViews()
            return
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enroll)
        titleView = findViewById(R.id.title)
        // 마스코트 그림.
        findViewById<ImageView>(R.id.mascot).setImageBitmap(IconRenderer.renderPanel(this))
        codeInput = findViewById(R.id.code)
        deviceNameInput = findViewById(R.id.deviceName)
        submitButton = findViewById(R.id.submit)
        status = findViewById(R.id.status)
        adminPasswordInput = findViewById(R.id.adminPassword)
        adminMemberInput = findViewById(R.id.adminMemberName)
        adminDeviceInput = findViewById(R.id.adminDeviceName)

        submitButton.setOnClickListener(EnrollClickListener(this, 0))
        findViewById<Button>(R.id.chooseInvite).setOnClickListener(EnrollClickListener(this, 1))
        findViewById<Button>(R.id.chooseAdmin).setOnClickListener(EnrollClickListener(this, 2))
        findViewById<Button>(R.id.adminSubmit).setOnClickListener(EnrollClickListener(this, 3))
        findViewById<Button>(R.id.linkJoin).setOnClickListener(EnrollClickListener(this, 4))

        // 딥링크로 열린 경우 그 링크의 초대 토큰을 확인한다.
        handleInviteLink(InviteApi.parseInviteToken(intent?.data))

        // 딥링크 초대가 없고 등록 전이면, 아직 읽지 않은 설치 리퍼러를 읽는다.
        if (inviteToken == null && !CallHelper.isRegistered(this)) {
            val prefs = getSharedPreferences("install", Context.MODE_PRIVATE)
            // The "referrerRead" flag limits the referrer read to one time per install data.
            if (!prefs.getBoolean("referrerRead", false)) {
                val client = InstallReferrerClient.newBuilder(this).build()
                // Any exception from the referrer client is swallowed, so setup continues without
                // referrer data.
                runCatching {
                    client.startConnection(MissedCall(prefs, this, this, client, 7))
                }
            }
        }

        titleView.setOnTouchListener(TouchListener(this, 0))
    }
}
