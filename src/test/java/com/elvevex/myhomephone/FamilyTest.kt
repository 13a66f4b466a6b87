/*
 * Drives the family management screen against a TestHub. A head adds, invites, renames, nicknames,
 * locks and removes members; a second family is invited, offered, paired and unlinked; and hub
 * refusals show as messages. Tests reach the screen through open() and the helpers read it through
 * the activity field. Cards are found by their first line of text, chips by exact label, and input
 * dialogs are filled through answer(). The other side of a friend link is played by a second
 * identity calling the hub API directly, and the screen is reopened to load its changes.
 */
package com.elvevex.myhomephone

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ksides.mandulonglong.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class FamilyTest {
    private val hub = TestHub()
    /**
     * Set by open() or directly by a test. message(), card() and the other helpers all read this
     * screen.
     */
    private lateinit var activity: FamilyActivity

    @After fun stop() = hub.stop()

    @Test fun headAddsMemberWhoseInviteCodeEnrolsASecondPhone() {
        hub.enrollHead("엄마").useInApp()
        open()
        activity.findViewById<Button>(R.id.invite).performClick()
        answer("서연")
        // Naming the member in the first dialog opens an invite dialog titled with that name once
        // the hub answers.
        TestHub.waitUntil("the new member's invite") { dialog()?.let { shadowOf(it).title } == "서연 초대" }
        val invited = activity.members.single { it.name == "서연" }
        // The shared link is the hub URL, then /i/, then the new member's invite token.
        val link = "${hub.url}/i/${invited.inviteToken}"
        assertTrue(shadowOf(dialog()).message.contains(link))
        // The six-digit code is read off the member's card, whose lines say the invite is pending
        // with that code.
        val code = Regex("초대 중 · 코드 (\\d{6})").find(card("서연")!!.lines())!!.groupValues[1]
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHub.idleMain()
        // The dialog's positive button shares through a chooser, and the shared text ends with a
        // newline and the link.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("\n$link"))
        val shown = dialog()
        // The card's 초대 보기 chip opens a new dialog, not the earlier one, and it again shows the
        // link.
        card("서연")!!.chip("초대 보기").performClick()
        assertTrue(dialog() !== shown && shadowOf(dialog()).message.contains(link))

        TestHub.prefs().edit().clear().commit() // the second phone
        val enroll = Robolectric.buildActivity(EnrollActivity::class.java).setup().get()
        enroll.findViewById<Button>(R.id.chooseInvite).performClick()
        enroll.findViewById<EditText>(R.id.code).setText(code)
        enroll.findViewById<EditText>(R.id.deviceName).setText("서연 폰")
        enroll.findViewById<Button>(R.id.submit).performClick()
        TestHub.waitUntil("second phone enrolled") { TestHub.prefs().getString("memberId", "") == invited.memberId }
    }

    @Test fun headsChangesToAMemberShowAfterReload() {
        val head = hub.enrollHead("아빠").useInApp()
        hub.addMember("민준")
        open()
        card("민준")!!.chip("이름").performClick()
        answer("민준이")
        TestHub.waitUntil("renamed") { card("민준이") != null }

        card("민준이")!!.chip("호칭").performClick()
        // Before any nickname is set, the nickname list shows the head with the member's plain
        // name.
        assertEquals(listOf("아빠 — 이름 그대로"), shadowOf(dialog()).items.map { it.toString() })
        shadowOf(dialog()).clickOnItem(0)
        answer("우리 아빠")
        // Nicknames are stored per member, keyed by the memberId of whoever set them.
        TestHub.waitUntil("nickname saved") { activity.members.single { it.name == "민준이" }.nicknames[head.memberId] == "우리 아빠" }
        card("민준이")!!.chip("호칭").performClick()
        assertEquals(listOf("아빠 — 우리 아빠"), shadowOf(dialog()).items.map { it.toString() })

        // The lock toggle is found by its content description. Once it is on, the card ends in 켜짐
        // and a message confirms the change.
        card("민준이")!!.all<View>().single { it.contentDescription?.startsWith("민준이 폰이 잠겨") == true }.performClick()
        TestHub.waitUntil("lock dial on") { card("민준이")!!.lines().endsWith("켜짐") }
        assertEquals("민준이 폰은 이제 잠겨 있어도 전화를 걸 수 있어요.", message())

        card("민준이")!!.chip("내보내기").performClick()
        // Removal needs confirming. Afterwards the card is gone and the count drops to one member.
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHub.waitUntil("member removed") { card("민준이") == null && activity.memberCount.text == "우리 가족 · 1명" }
    }

    @Test fun friendFamilyIsInvitedOfferedPairedAndUnlinked() {
        hub.enrollHead("엄마").useInApp()
        hub.addMember("하준")
        open()
        // The family-name label sits inside a clickable row, so the test clicks its parent.
        activity.list.chip("친구 가족에게 보이는 우리 이름").let { it.parent as View }.performClick()
        answer("하준이네")
        TestHub.waitUntil("family renamed") { activity.familyName == "하준이네" }

        activity.list.chip("친구 가족 초대하기").performClick()
        // Confirming the friend invite leads to two input dialogs: first the other family's name,
        // then its contact.
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHub.idleMain()
        answer("지우네")
        answer("지우 아빠")
        TestHub.waitUntil("friend invite") { card("지우네")?.lines()?.contains("초대 코드 ") == true }
        val code = Regex("초대 코드 (\\d{6})").find(card("지우네")!!.lines())!!.groupValues[1]
        // The message carries the same code as the new card.
        assertTrue(message().startsWith("지우네 초대 코드를 만들었어요: $code"))

        // The other family's parent joins with the code and offers their child.
        val friend = hub.redeem(code, "지우 아빠 폰")
        val jiwoo = friend.api("/api/family/members/create", JSONObject().put("name", "지우"))
            .getJSONObject("member").getString("memberId")
        // The friend side reads its link id and offers its own new member on that link.
        val linkId = friend.api("/api/family/state").getJSONArray("friends").getJSONObject(0).getString("linkId")
        friend.api("/api/family/friends/offer", JSONObject().put("linkId", linkId).put("memberId", jiwoo).put("offered", true))
        // Reopening reloads the list so the friend's offer shows.
        open()

        card("지우네")!!.chip("허락할 사람").performClick()
        // The second item, which the card then names as 하준, is chosen and confirmed. The friend
        // side then sees exactly one offered member.
        shadowOf(dialog()).clickOnItem(1)
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHub.waitUntil("offered") { card("지우네")!!.lines().contains("이 집과 연결을 허락한 우리 가족: 하준") }
        assertEquals(1, friend.api("/api/family/state").getJSONArray("friends").getJSONObject(0)
            .getJSONArray("members").let { m -> (0 until m.length()).count { m.getJSONObject(it).getBoolean("offered") } })

        card("지우네")!!.chip("연결하기").performClick()
        // Pairing first picks the friend's offered member, then one of ours from the two listed;
        // item 1 is 하준.
        shadowOf(dialog()).clickOnItem(0)
        assertEquals(listOf("엄마", "하준"), shadowOf(dialog()).items.map { it.toString() })
        shadowOf(dialog()).clickOnItem(1)
        TestHub.waitUntil("paired") { card("지우네")!!.lines().contains("하준 ↔ 지우") }
        assertEquals("하준 ↔ 지우 연결됨", message())

        // The first 끊기 on the card ends the pair. The last one unlinks the whole family after a
        // confirm, and the friend side is then left with no links.
        card("지우네")!!.all<TextView>().first { it.text == "끊기" }.performClick()
        TestHub.waitUntil("unpaired") { card("지우네")!!.lines().contains("전화할 수 있는 사이: 아직 없음") }

        card("지우네")!!.all<TextView>().last { it.text == "끊기" }.performClick()
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHub.waitUntil("unlinked") { card("지우네") == null }
        assertEquals(0, friend.api("/api/family/state").getJSONArray("friends").length())
    }

    @Test fun hubRefusalsShowAsMessages() {
        // The phone is enrolled as a plain member, not a head, so its rename is refused.
        val phone = hub.enrollDevice("민준").useInApp()
        open()
        card("민준")!!.chip("이름").performClick()
        answer("민준이")
        TestHub.waitUntil("refusal shown") { message().isNotEmpty() }
        assertEquals("이 폰에는 가족 관리 권한이 없어요. 가장에게 요청하세요.", message())
        // The refused rename leaves the card unchanged.
        assertNotNull(card("민준"))
        hub.promote(phone.deviceId) // the same screen takes the next change once the hub allows it
        card("민준")!!.chip("이름").performClick()
        answer("민준이")
        TestHub.waitUntil("renamed after the refusal") { card("민준이") != null }

        // Replacing the saved token with a made-up one makes the reopened screen report that the
        // phone is no longer registered.
        TestHub.prefs().edit().putString("token", "0".repeat(32)).commit()
        activity = Robolectric.buildActivity(FamilyActivity::class.java).setup().get()
        TestHub.waitUntil("no longer registered") { message().isNotEmpty() }
        assertEquals("이 폰이 더 이상 등록돼 있지 않아요. 다시 등록해야 합니다.", message())
    }

    /** Opens the family screen and waits for its first list. */
    private fun open() {
        activity = Robolectric.buildActivity(FamilyActivity::class.java).setup().get()
        TestHub.waitUntil("family list") { activity.memberCount.text.isNotEmpty() }
    }

    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    /** Types [text] into the latest input dialog and presses its positive button. */
    private fun answer(text: String) {
        // The dialog's single EditText gets the text. single() throws if the view holds no
        // EditText or more than one.
        val d = dialog()!!
        (shadowOf(d).view as ViewGroup).all<EditText>().single().setText(text)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHub.idleMain()
    }

    /**
     * An empty string stands for a hidden message view, whatever text the view still holds.
     */
    private fun message(): String = activity.message.let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    /** The card of the list whose first line is [name]. */
    private fun card(name: String): ViewGroup? = (0 until activity.list.childCount).map { activity.list.getChildAt(it) }
        .filterIsInstance<ViewGroup>().firstOrNull { it.all<TextView>().firstOrNull()?.text == name }

    /**
     * Joins all texts of the card, one per line, so tests can match substrings or regexes across
     * them.
     */
    private fun ViewGroup.lines(): String = all<TextView>().joinToString("\n") { it.text }

    /**
     * Matches the label exactly, and throws NoSuchElementException when no text matches.
     */
    private fun ViewGroup.chip(label: String): TextView = all<TextView>().first { it.text == label }
}
