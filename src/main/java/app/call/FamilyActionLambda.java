/*
 * Runs one of four actions on FamilyActivity, picked by kind each time it is invoked: loading
 * family state, explaining friend-family invites in a dialog, asking for a new member's name, or
 * refreshing the screen. Every kind other than 0, 1 and 2 ends in the refresh branch.
 */
package app.call;

import android.app.AlertDialog;

import com.elvevex.myhomephone.FamilyActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * kind selects the action; only kind 0 returns a real result from fetchFamilyState, the rest
 * return Unit.
 */
public final class FamilyActionLambda implements Function0 {
    public final int kind;
    public final FamilyActivity activity;

    public FamilyActionLambda(FamilyActivity familyActivity, int kind) {
        this.kind = kind;
        this.activity = familyActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                int i = FamilyActivity.DEFAULT_FLAG;
                // Whatever fetchFamilyState returns is passed straight back to the caller of
                // invoke.
                return FamilyApi.fetchFamilyState(this.activity);
            }
            case 1: {
                FamilyActivity familyActivity = this.activity;
                int i = FamilyActivity.DEFAULT_FLAG;
                // Cancel has no listener and only closes the dialog; Continue hands off to
                // FriendFamilyNameListener.
                new AlertDialog.Builder(familyActivity).setTitle("친구 가족 초대").setMessage("1. 친구 가족 이름과 그 집 부모님 이름을 넣으면 초대 코드가 나와요.\n\n2. 그 코드를 그 집 부모님께 알려 주세요. 만두롱롱을 설치하고 '초대 코드로 들어가기'에 넣으면 두 집 부모가 연결됩니다.\n\n3. 그 뒤 두 집 부모가 각자 허락한 아이들끼리만 전화할 수 있어요.").setNegativeButton("취소", null).setPositiveButton("계속", new FriendFamilyNameListener(familyActivity)).show();
                return Unit.INSTANCE;
            }
            case 2: {
                FamilyActivity familyActivity = this.activity;
                int i = FamilyActivity.DEFAULT_FLAG;
                // The input dialog's confirm action is a FamilyHandler made with kind 2 on this
                // same activity.
                CallUiHelper.showInputDialog(familyActivity, "누구를 초대할까요?", "이름을 넣으면 가족에 추가되고 초대 QR이 나와요. 초대는 나중에 해도 됩니다.", "예: 민준, 엄마", "", false, "추가하고 초대", new FamilyHandler(familyActivity, 2));
                return Unit.INSTANCE;
            }
            // Covers kind 3 and any other value not matched above.
            default: {
                FamilyActivity familyActivity = this.activity;
                int i = FamilyActivity.DEFAULT_FLAG;
                familyActivity.refresh();
                return Unit.INSTANCE;
            }
        }
    }
}
