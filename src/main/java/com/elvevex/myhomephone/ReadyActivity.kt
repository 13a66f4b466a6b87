/*
 * Shows one row for each system setting needed to receive calls, and keeps each row's look in step
 * with that setting's current state. onCreate must build rows before anything else reads them. It
 * fills each row's label and explanation, then wires the row's fix button and the later button
 * through ActionClickListener. Each onResume re-runs every row's check. A granted row turns green
 * with a check mark and loses its explanation and button. The number of rows still missing then
 * sets the summary text and the bottom button's label.
 */
package com.elvevex.myhomephone

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ksides.mandulonglong.R
import app.call.ActionClickListener
import app.call.BackgroundJob
import app.call.ButtonSpec
import app.call.EventLog
import app.call.InsetsPaddingListener
import app.call.PermissionCheckLambda
import app.call.ReadyIntentAction

/**
 * 전화를 놓치지 않으려면 필요한 시스템 설정(잠금화면 전체화면 알림, 배터리 제한 해제, 방해금지 예외)을
 * 항목별로 보여 주고, 각 항목의 버튼으로 해당 설정 화면을 연다.
 */
class ReadyActivity : Activity() {

  /**
   * Assigned in onCreate, and countMissing and onResume both read it, so neither may run before
   * onCreate.
   */
  lateinit var rows: List<ButtonSpec>

  // 아직 허용되지 않은 항목 수
  fun countMissing(): Int {
    // Each row's check runs again instead of reusing a stored result, so the count reflects
    // settings changed since the last call; with all three granted it returns 0.
    var m = 0
    for (r in rows) {
      if (!r.check()) m++
    }
    return m
  }

  /**
   * Wraps startActivity in runCatching, so a failed launch such as ActivityNotFoundException
   * returns false instead of throwing.
   */
  fun launch(intent: Intent): Boolean {
    val result = runCatching { startActivity(intent) }
    return result.isSuccess
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_ready)

    val nm = getSystemService(NotificationManager::class.java)
    val pm = getSystemService(PowerManager::class.java)
    // List order sets the order in which onResume updates the rows and in which countMissing
    // counts them.
    rows = listOf(
      ButtonSpec("잠금화면에 전화 띄우기",
          "이게 없으면 화면이 꺼져 있을 때 전화가 와도 알림만 뜨고, 놓치기 쉬워요.",
          PermissionCheckLambda(nm, 0), ReadyIntentAction(this, 0), findViewById<View>(R.id.rowFullScreen)),
      ButtonSpec("배터리 제한 없이 켜두기",
          "이게 없으면 한동안 쓰지 않았을 때 전화를 못 받을 수 있어요.",
          BackgroundJob(3, pm, this), ReadyIntentAction(this, 1), findViewById<View>(R.id.rowBattery)),
      ButtonSpec("방해금지 중에도 울리기",
          "이게 없으면 방해금지를 켜 둔 동안 전화가 조용히 지나갑니다.",
          PermissionCheckLambda(nm, 1), ReadyIntentAction(this, 2), findViewById<View>(R.id.rowDnd)),
    )

    for (r in rows) {
      val root = r.view
      root.findViewById<TextView>(R.id.rowLabel).text = r.title
      root.findViewById<TextView>(R.id.rowWhy).text = r.message
      // The same listener class serves both the row fix buttons (argument 1) and the later button
      // (argument 2).
      root.findViewById<Button>(R.id.rowFix).setOnClickListener(ActionClickListener(r, 1))
    }
    findViewById<View>(R.id.readyContent).setOnApplyWindowInsetsListener(InsetsPaddingListener(1))

    findViewById<Button>(R.id.later).setOnClickListener(ActionClickListener(this, 2))
  }

  // 설정 화면에서 돌아올 때마다 항목 상태를 다시 확인해 표시한다.
  override fun onResume() {
    super.onResume()
    for (r in rows) {
      // The check runs here and again inside countMissing, so every row is checked twice on each
      // resume.
      val ok = r.check()
      val label = r.title
      val root = r.view
      val tv = root.findViewById<TextView>(R.id.rowLabel)
      tv.text = if (ok) "✓  $label" else label
      tv.setTextColor(getColor(if (ok) R.color.call_green else R.color.ink))
      root.findViewById<View>(R.id.rowWhy).visibility = if (ok) View.GONE else View.VISIBLE
      root.findViewById<Button>(R.id.rowFix).visibility = if (ok) View.GONE else View.VISIBLE
    }
    // Example: if only battery is still denied, missing is 1, so the button reads 나중에 하기 and the
    // summary asks for one more permission.
    val missing = countMissing()
    findViewById<Button>(R.id.later).text = if (missing == 0) "완료" else "나중에 하기"
    findViewById<TextView>(R.id.readySummary).text = if (missing == 0) "다 됐어요. 전화가 오면 울립니다."
    else "${missing}가지만 더 허용하면 됩니다."
    // The log line is written on every resume while everything is granted, not only the first
    // time.
    if (missing == 0) {
      EventLog.log(this, "준비 화면: 전부 완료")
    }
  }
}
