package app.call

import android.app.AlertDialog
import com.elvevex.myhomephone.FamilyActivity
import org.json.JSONObject

// === FriendFamilyAction ===
// 가족 화면에서 친구 집 하나에 대해 고르는 동작이다. type으로 어떤 동작인지 정한다.
class FriendFamilyAction(
        val activity: FamilyActivity,
        val group: FriendInfo,
        val type: Int,
) : () -> Any? {
    override fun invoke(): Any? 
{

    return when (type) { 
    0 -> {
        // 그 집에서 연결을 허락한 사람 중 누구와 연결할지 고른다
    val name = group.name
    val offers = group.members.filter { it.offered }
    // Only members marked offered are listed. If there are none, a message replaces the picker.
    if (offers.isEmpty()) {
        activity.showMessage("$name" + "에서 아직 연결 가능한 사람을 정하지 않았어요. 그 집 부모님께 부탁하세요.")
    } else {
    AlertDialog.Builder(activity)
        .setTitle("$name" + "의 누구와 연결할까요")
        .setItems(offers.map { it.name }.toTypedArray()) { _, i ->
            activity.connectWith(group, offers[i])
        }
        .setNegativeButton("취소", null).show()
    }
    Unit
        }
    // 「연결을 허락할 가족」
    1-> {
            // Checks start from myOffered and follow the order of activity.members. The listener
            // edits this array, and saveOffers receives it only on confirm.
            val checked = activity.members.map { mine -> group.myOffered.contains(mine.memberId) }.toBooleanArray()

            AlertDialog.Builder(activity)
                .setTitle("${group.name}" + "와 연결을 허락할 우리 가족")
                .setMultiChoiceItems(activity.members.map { it.name }.toTypedArray(), checked
                ) { _, which, isChecked -> checked[which] = isChecked }

                .setPositiveButton("확인"
                ) { _, _ -> activity.saveOffers(group, checked) }

                .setNegativeButton("취소", null).show()
            Unit
    }
    // 연결 해제
    2-> 
        {
        // Unlinking happens only after the user confirms.
        AlertDialog.Builder(activity)
            .setTitle("${group.name}" + "와(과) 연결을 끊을까요?")
            .setMessage("두 집 사이의 모든 연결이 없어지고, 부모끼리도 전화할 수 없게 됩니다.")
            .setPositiveButton("끊기") { _, _ -> activity.unlink(group) }
            .setNegativeButton("취소", null).show()
        Unit
        }
    else -> {
            // Any type other than 0–2 posts the unlink request at once, with no confirmation, and
            // returns its result instead of Unit.
            val path = "/api/family/friends/unlink"
            val body = JSONObject().put("linkId", group.linkId)
            FamilyApi.withoutPayload(FamilyApi.postAuthenticated(activity, path, body))
        }
    }
}

}
