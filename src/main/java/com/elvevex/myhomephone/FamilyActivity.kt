package com.elvevex.myhomephone

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.call.AccountTask
import app.call.ActionClickListener
import app.call.CallHelper
import app.call.CallUiHelper
import app.call.DialogClickListener
import app.call.FamilyActionLambda
import app.call.FamilyDialogListener
import app.call.FamilyHandler
import app.call.FriendInfo
import app.call.FriendMember
import app.call.Member
import com.ksides.mandulonglong.R
import java.text.DateFormat
import java.util.Date
import kotlin.concurrent.thread

/**
 * 가족 관리 화면. 구성원과 친구 가족을 보여 주고, 바꾼 내용은 허브에 보낸 뒤 목록을 다시 불러온다.
 * 목록의 줄은 FamilyHandler(kind 0)가 코드로 만든다.
 */
class FamilyActivity : Activity() {

  /** The last loaded state. FamilyHandler stores it here before it renders the list. */
  @JvmField var members: List<Member> = emptyList()
  var friends: List<FriendInfo> = emptyList()
  @JvmField var familyName: String = ""

  lateinit var memberCount: TextView
  lateinit var list: LinearLayout
  lateinit var message: TextView

  /** Background requests hand their result to the UI thread through this handler. */
  val handler = Handler(Looper.getMainLooper())

  /** The member whose invite opens once after the next render. */
  var pendingKey: String? = null

  /** True while a background request runs; no second one starts meanwhile. */
  var isBusy = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_family)
    memberCount = findViewById(R.id.memberCount)
    list = findViewById(R.id.list)
    message = findViewById(R.id.message)
    findViewById<Button>(R.id.invite).setOnClickListener(ActionClickListener(FamilyActionLambda(this, 2), 3))
    reload()
  }

  /** Loads the family state from the hub and renders it. */
  @JvmName("refresh")
  fun reload() = runApiTask(this, FamilyActionLambda(this, 0), FamilyHandler(this, 0))

  /** Shows a line of text above the list; an empty text hides the line. */
  fun showMessage(text: String) = showLine(text, R.color.ink_sub)

  fun showError(text: String) = showLine(text, R.color.call_red)

  private fun showLine(text: String, color: Int) {
    message.setTextColor(getColor(color))
    message.text = text
    message.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
  }

  /** Shows a member's invite link with its expiry; the button shares the link. */
  fun showInviteCode(name: String, token: String, expiresAt: Long) {
    val link = CallHelper.getBaseUrl() + "/i/" + token
    val until = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(expiresAt))
    AlertDialog.Builder(this)
      .setTitle("$name 초대")
      .setMessage("$link\n\n$until 까지 쓸 수 있어요.")
      .setPositiveButton("링크 보내기", DialogClickListener(this, link, 1))
      .setNegativeButton("닫기", null)
      .show()
  }

  fun dp(value: Int): Int = with(CallUiHelper) { dpToPx(value) }

  fun makeText(text: String, sizeSp: Float, color: Int, topMarginDp: Int): TextView = TextView(this).apply {
    this.text = text
    textSize = sizeSp
    setTextColor(getColor(color))
    layoutParams = CallUiHelper.matchWidthParams().apply { topMargin = dp(topMarginDp) }
  }

  /** Asks which of our members calls the chosen member of the friend family, then pairs them. */
  fun connectWith(group: FriendInfo, offer: FriendMember) =
    FamilyDialogListener(arrayListOf(offer), this, group, 1).onClick(null, 0)

  /** Sends the offers whose check differs from what the friend family is offered now. */
  fun saveOffers(group: FriendInfo, checked: BooleanArray) =
    FamilyDialogListener(this, checked, group).onClick(null, 0)

  fun unlink(group: FriendInfo) = DialogClickListener(this, group, 0).onClick(null, 0)

  companion object {
    // Read into unused locals by the Java listeners.
    const val DEFAULT_FLAG = 0
    const val MODE = 0

    /**
     * Runs load on a new thread unless a request is already running. AccountTask (kind 0) then
     * posts the result to the UI thread: a success goes to onSuccess, a failure shows its message.
     */
    @JvmStatic
    @JvmName("runTask")
    fun runApiTask(activity: FamilyActivity, load: () -> Any?, onSuccess: Function1<*, *>) {
      if (activity.isBusy) return
      activity.isBusy = true
      thread { AccountTask(load, activity, onSuccess, {}).invoke() }
    }
  }
}
