/*
 * Builds the family management screen from a loaded state and dispatches follow-up family actions,
 * choosing the path by the integer kind fixed at construction. Kind 0 copies members, friends and
 * family name onto the activity, clears its list container and rebuilds it from top to bottom: one
 * card per member, a hint when the member is alone, the friend-family intro card, then one card
 * per friend family. Kinds 1 and 2 start API tasks through FamilyActivity.runApiTask, and kind 3
 * opens a text input dialog. Kind 4 and every other value call activity.reload. Kind 1 passes a
 * new FamilyHandler of kind 5 as its completion handler, which falls into the else branch and so
 * reloads the screen.
 */
package app.call

import android.content.Context
import android.widget.TextView
import app.dispatch.TaskRunnable
import com.ksides.mandulonglong.R
import com.elvevex.myhomephone.FamilyActivity

/**
 * The argument to invoke depends on kind: a FamilyState for 0, a String for 1 to 3, and ignored
 * otherwise. A mismatched argument throws ClassCastException at the cast.
 */
class FamilyHandler(
    val activity: FamilyActivity,
    val kind: Int,
) : Function1<Any, Any> {
    override operator fun invoke(p1: Any): Any {
        when (kind) {
            0 -> {
                val state = p1 as FamilyState
                val members = state.members
                // The state is stored on the activity before rendering because the loops below
                // read activity.members and activity.friends, and each pair row resolves our
                // member names from activity.members.
                activity.members = members
                activity.friends = state.friends
                activity.familyName = state.familyName

                activity.memberCount.text = "우리 가족 · ${members.size}명"
                // Clearing first makes each kind-0 call a full rebuild, so repeated loads never
                // stack duplicate cards.
                activity.list.removeAllViews()
                // ── 가족 구성원 카드들 ─────────────────────────────────────────────────
                for (m in activity.members) {
                    val card = CallUiHelper.createCard(activity)
                    val mid = m.memberId
                    val uuid = mid
                    val displayName = m.name
                    val hasDevice = m.hasDevice
                    val pendingToken = m.inviteToken
                    val pendingCode = m.inviteCode
                    // The current user's id is read from the myhome-phone preferences on every
                    // member pass; the member whose id matches gets no invite chip, no remove chip
                    // and no lock toggle.
                    val meId = activity.applicationContext
                        .getSharedPreferences("myhome-phone", Context.MODE_PRIVATE)
                        .getString("memberId", "") ?: ""
                    val isMe = (mid == meId)
                    // A member counts as pending when either the invite code or the invite token
                    // is non-empty.
                    val pending = pendingCode.isNotEmpty() || pendingToken.isNotEmpty()

                    val row = android.widget.LinearLayout(activity)
                    row.orientation = android.widget.LinearLayout.HORIZONTAL
                    row.gravity = android.view.Gravity.CENTER_VERTICAL

                    val avatar = android.widget.ImageView(activity)
                    avatar.setImageDrawable(
                        FaceImageCache.getAvatarDrawable(
                            activity, displayName, m.photoKey, activity.dp(44), mid,
                        )
                    )
                    val avatarLp = android.widget.LinearLayout.LayoutParams(activity.dp(44), activity.dp(44))
                    avatarLp.marginEnd = activity.dp(12)
                    avatar.layoutParams = avatarLp
                    row.addView(avatar)

                    val info = android.widget.LinearLayout(activity)
                    info.orientation = android.widget.LinearLayout.VERTICAL
                    // Zero width with weight 1 lets the name column take whatever width is left
                    // after the fixed 44dp avatar and its 12dp end margin.
                    info.layoutParams = android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    val nm = TextView(activity)
                    nm.text = displayName
                    nm.textSize = 18f
                    nm.setTypeface(nm.typeface, android.graphics.Typeface.BOLD)
                    nm.setTextColor(activity.getColor(R.color.ink))
                    info.addView(nm)
                    // Null entries are dropped and the rest are joined with a middle dot. The
                    // current user who is also a head yields "나 · 부모", and another member with
                    // pendingCode 4821 yields "초대 중 · 코드 4821". The current user never gets a
                    // status tag, and a member with a device and no pending invite gets none
                    // either.
                    val tags = listOf(
                        if (isMe) "나" else null,
                        if (m.role == "head") "부모" else null,
                        when {
                            isMe -> null
                            pending && pendingCode.isNotEmpty() -> "초대 중 · 코드 $pendingCode"
                            pending -> "초대 중"
                            !hasDevice -> "아직 초대하지 않았어요"
                            else -> null
                        },
                    ).filterNotNull().joinToString(" · ")
                    // The tag line is added only when at least one tag survived, so an empty text
                    // row is never shown.
                    if (tags.isNotEmpty()) info.addView(activity.makeText(tags, 14f, R.color.ink_sub, 2))
                    row.addView(info)
                    card.addView(row)

                    val btns = CallUiHelper.createButtonRow(activity)
                    if (!isMe) {
                        // The primary chip label follows a priority: an open invite beats having a
                        // device, and having neither means the member has not been invited yet.
                        btns.addView(
                            CallUiHelper.createChip(
                                activity,
                                if (pending) "초대 보기" else if (hasDevice) "폰 추가" else "초대하기",
                                false,
                                FamilyMemberAction(m, activity)
                            )
                        )
                    }
                    // When the activity holds a pendingKey equal to this member's id and the
                    // member still has an invite token, the key is cleared before posting. This
                    // keeps a later rebuild from firing the task again. Posting on the card defers
                    // the task past this render pass.
                    if (activity.pendingKey == uuid && pendingToken.isNotEmpty()) {
                        activity.pendingKey = null
                        card.post(TaskRunnable(12, activity, m))
                    }
                    // The rename and nickname chips are added for every member, the current user
                    // included, while the remove chip, created with true, is added only for
                    // others.
                    btns.addView(CallUiHelper.createChip(activity, "이름", false, FamilyMemberAction(activity, m, 2)))
                    btns.addView(CallUiHelper.createChip(activity, "호칭", false, FamilyMemberAction(activity, m, 3)))
                    if (!isMe) {
                        btns.addView(CallUiHelper.createChip(activity, "내보내기", true, FamilyMemberAction(activity, m, 4)))
                    }
                    card.addView(btns)

                    if (!isMe) {
                        // Comparing with true treats a null lockDial as off.
                        val lockOn = m.lockDial == true
                        val toggleRow = android.widget.LinearLayout(activity)
                        toggleRow.orientation = android.widget.LinearLayout.HORIZONTAL
                        toggleRow.gravity = android.view.Gravity.CENTER_VERTICAL
                        toggleRow.setPadding(0, activity.dp(14), 0, 0)
                        toggleRow.isClickable = true
                        // The content description repeats both the label and the on/off state, so
                        // accessibility services read the whole row as one control with its
                        // current value.
                        toggleRow.contentDescription =
                            "$displayName 폰이 잠겨 있어도 전화 걸기, ${if (lockOn) "켜짐" else "꺼짐"}"
                        // The listener is built with the lockOn value rendered here. The on/off
                        // text on this row changes only when the list is rebuilt.
                        toggleRow.setOnClickListener(FamilyClickListener(activity, m, lockOn))
                        val tLabel = TextView(activity)
                        tLabel.text = "폰이 잠겨 있어도 전화 걸기"
                        tLabel.textSize = 14f
                        tLabel.setTextColor(activity.getColor(R.color.ink_sub))
                        tLabel.layoutParams = android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        toggleRow.addView(tLabel)
                        val tValue = TextView(activity)
                        tValue.text = if (lockOn) "켜짐" else "꺼짐"
                        tValue.textSize = 15f
                        tValue.setTypeface(tValue.typeface, android.graphics.Typeface.BOLD)
                        tValue.setTextColor(activity.getColor(if (lockOn) R.color.accent_text else R.color.ink_faint))
                        toggleRow.addView(tValue)
                        card.addView(toggleRow)
                    }
                    activity.list.addView(card)
                }
                // The hint appears only when the family has exactly one member.
                if (activity.members.size == 1) {
                    val hint = TextView(activity)
                    hint.text = "아직 혼자예요. 위의 '가족 초대하기'로 아이나 배우자를 추가해 보세요."
                    hint.textSize = 14f
                    hint.setLineSpacing(0f, 1.3f)
                    hint.setTextColor(activity.getColor(R.color.ink_sub))
                    hint.layoutParams = CallUiHelper.matchWidthParams()
                    hint.setPadding(activity.dp(4), activity.dp(12), activity.dp(4), 0)
                    activity.list.addView(hint)
                }
                // ── 친구 가족 섹션 ─────────────────────────────────────────────────
                activity.list.addView(CallUiHelper.createSectionTitle(activity, "친구 가족"))
                val intro = CallUiHelper.createCard(activity)
                intro.addView(CallUiHelper.createBodyText(activity,
                    "아이 친구네처럼 다른 집과 연결하는 기능이에요.\n\n" +
                        "① 부모끼리 먼저 연결돼요\n" +
                        "② 두 집 부모가 각자 허락한 아이들끼리만 전화할 수 있어요\n" +
                        "③ 언제든 끊을 수 있어요"
                ))
                val introRow = CallUiHelper.createButtonRow(activity)
                introRow.addView(CallUiHelper.createChip(activity, "친구 가족 초대하기", false, FamilyActionLambda(activity, 1)))
                intro.addView(introRow)

                val nameHint = android.widget.LinearLayout(activity)
                nameHint.orientation = android.widget.LinearLayout.HORIZONTAL
                nameHint.gravity = android.view.Gravity.CENTER_VERTICAL
                nameHint.setPadding(0, activity.dp(16), 0, 0)
                nameHint.isClickable = true
                // The whole row is the tap target, not just the value text.
                nameHint.setOnClickListener(ActionClickListener(activity, 0))
                val nhLabel = TextView(activity)
                nhLabel.text = "친구 가족에게 보이는 우리 이름"
                nhLabel.textSize = 14f
                nhLabel.setTextColor(activity.getColor(R.color.ink_sub))
                nhLabel.layoutParams = android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                nameHint.addView(nhLabel)
                val nhValue = TextView(activity)
                // An empty family name shows a prompt to choose one instead of a blank value.
                nhValue.text = activity.familyName.ifEmpty { "정하기" }
                nhValue.textSize = 15f
                nhValue.setTypeface(nhValue.typeface, android.graphics.Typeface.BOLD)
                nhValue.setTextColor(activity.getColor(R.color.accent_text))
                nameHint.addView(nhValue)
                intro.addView(nameHint)
                activity.list.addView(intro)

                // ── 친구 가족 목록 ────────────────────────────────────────────────
                for (fr in activity.friends) {
                    val fCard = android.widget.LinearLayout(activity)
                    fCard.orientation = android.widget.LinearLayout.VERTICAL
                    fCard.setBackgroundResource(R.drawable.bg_input)
                    fCard.setPadding(
                        activity.dp(16), activity.dp(16),
                        activity.dp(16), activity.dp(16),
                    )
                    val fCardLp = CallUiHelper.matchWidthParams()
                    fCardLp.topMargin = activity.dp(10)
                    fCard.layoutParams = fCardLp
                    val tv = TextView(activity)
                    tv.text = fr.name
                    tv.textSize = 18f; tv.setTypeface(tv.typeface, android.graphics.Typeface.BOLD)
                    tv.setTextColor(activity.getColor(R.color.ink)); fCard.addView(tv)
                    // A friend family that has not joined yet gets a status line. When its invite
                    // code is non-empty, the code is shown in bold with instructions for the other
                    // parents.
                    if (!fr.joined) fCard.addView(activity.makeText("아직 들어오지 않았어요", 14f, R.color.ink_sub, 2))
                    val friendInviteCode = fr.inviteCode
                    if (friendInviteCode.isNotEmpty()) {
                        val code = activity.makeText("초대 코드 $friendInviteCode", 16f, R.color.accent_text, 8)
                        code.setTypeface(code.typeface, android.graphics.Typeface.BOLD); fCard.addView(code)
                        fCard.addView(activity.makeText(
                            "그 집 부모님이 만두롱롱을 설치하고 '초대 코드로 들어가기'에 넣으면 됩니다.",
                            14f, R.color.ink_sub, 2
                        ))
                    }
                    val pairs = fr.pairs
                    fCard.addView(activity.makeText(
                        if (pairs.isEmpty()) "전화할 수 있는 사이: 아직 없음" else "전화할 수 있는 사이",
                        14f, R.color.ink_sub, 12,
                    ))
                    for (p in pairs) {
                        // Each side of a pair is resolved by id against its own list: p.mine
                        // against our members and p.theirs against the friend family's members. An
                        // id that matches no member shows "?".
                        val myName = activity.members.firstOrNull { it.memberId == p.mine }?.name ?: "?"
                        val theirName = fr.members.firstOrNull { it.memberId == p.theirs }?.name ?: "?"
                        val pairRow = android.widget.LinearLayout(activity)
                        pairRow.orientation = android.widget.LinearLayout.HORIZONTAL
                        pairRow.gravity = android.view.Gravity.CENTER_VERTICAL
                        pairRow.setPadding(0, activity.dp(6), 0, 0)
                        val pLabel = TextView(activity)
                        pLabel.text = "$myName ↔ $theirName"
                        pLabel.textSize = 16f
                        pLabel.setTextColor(activity.getColor(R.color.ink))
                        pLabel.layoutParams = android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        pairRow.addView(pLabel)
                        val endBtn = CallUiHelper.createChip(
                            activity, "끊기", true,
                            PendingAction(activity, fr, p, myName, theirName, 2),
                        )
                        (endBtn.layoutParams as android.widget.LinearLayout.LayoutParams).marginEnd = 0
                        pairRow.addView(endBtn)
                        fCard.addView(pairRow)
                    }
                    // Filtering activity.members keeps our member order and ignores ids in
                    // myOffered that match no current member.
                    val offeredList = activity.members.filter { fr.myOffered.contains(it.memberId) }
                    // Names are mapped through CallLabelMapper(0). When no one is offered, the
                    // text falls back to "없음".
                    val shared = offeredList.joinToString(", ", transform = CallLabelMapper(0)).ifEmpty { "없음" }
                    fCard.addView(activity.makeText("이 집과 연결을 허락한 우리 가족: $shared", 14f, R.color.ink_sub, 10))
                    val fRow = CallUiHelper.createButtonRow(activity)
                    fRow.addView(CallUiHelper.createChip(activity, "연결하기", false, FriendFamilyAction(activity, fr, 0)))
                    fRow.addView(CallUiHelper.createChip(activity, "허락할 사람", false, FriendFamilyAction(activity, fr, 1)))
                    fRow.addView(CallUiHelper.createChip(activity, "끊기", true, FriendFamilyAction(activity, fr, 2)))
                    fCard.addView(fRow)
                    activity.list.addView(fCard)
                }
                return Unit
            }
            1 -> {
                val value = p1 as String
                // The string is passed straight to the API action without any checks here.
                FamilyActivity.runApiTask(activity, FamilyApiAction(activity, value, 2), FamilyHandler(activity, 5))
                return Unit
            }
            2 -> {
                val name = p1 as String
                FamilyActivity.runApiTask(activity, FamilyApiAction(activity, name, 0), FamilyEventHandler(activity, name, 0))
                return Unit
            }
            3 -> {
                val friendFamily = p1 as String
                // The string received here is not shown in the dialog. It is carried into the
                // onDone handler instead.
                CallUiHelper.showInputDialog(activity, "그 집 부모님 이름", hint = "예: 지우 아빠", positiveLabel = "초대 코드 만들기", onDone = FamilyEventHandler(activity, friendFamily, 1))
                return Unit
            }
            4 -> {
                activity.reload()
                return Unit
            }
            else -> {
                // Kind 5, the completion handler created by kind 1, ends up in this branch.
                activity.reload()
                return Unit
            }
        }
    }
}
