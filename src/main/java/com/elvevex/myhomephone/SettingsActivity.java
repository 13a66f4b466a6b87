/*
 * Builds the settings screen entirely in code: a ScrollView wraps a vertical list of card rows
 * made by createSettingRow. Each row shows a title and a value. When a row is given an action,
 * such as a SettingsActionHandler with a numeric selector, the whole card becomes clickable. Row
 * values are read from the "appearance" and "myhome-phone" preferences once, in onCreate. The
 * version row sits in its own container so that renderVersion can clear and rebuild it. onCreate
 * draws that row once and then passes the container to CallHelper.checkForUpdate through a
 * UiAction.
 */
package com.elvevex.myhomephone;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ksides.mandulonglong.R;

import app.call.CallHelper;
import app.call.InvokeClickListener;
import app.call.SettingsActionHandler;
import app.call.UiAction;

import kotlin.jvm.functions.Function0;

/**
 * 설정 화면 — 코드로 만든 메뉴:
 * 화면 모드 · 잠겨 있어도 전화 걸기(lockDial) · 사용 안내/약관/개인정보처리방침 · 문의 ·
 * 앱 버전(업데이트 상태 표시).
 */
public final class SettingsActivity extends Activity {
    public static final int INITIAL_MODE = 0;

    /** 버전 행을 다시 그린다 — 설치 출처와 업데이트 상태에 따라 문구와 탭 동작이 달라진다. */
    public static final void renderVersion(LinearLayout verBox, SettingsActivity activity) {
        // Clearing the container first makes repeated calls replace the row instead of stacking
        // copies.
        verBox.removeAllViews();
        LinearLayout verRow;
        // The branch order matters: a Play Store install wins over a pending update. Only the
        // pending-update row is tappable.
        if (CallHelper.isPlayStoreInstall(activity)) {
            verRow = activity.createSettingRow("버전", "0.8.1 · 플레이스토어", null);
        } else if (CallHelper.isUpdatePending(activity)) {
            // The name comes from the "update" preferences and defaults to empty. For example, a
            // latestName of "0.9.0" gives "0.8.1 → 0.9.0 업데이트".
            String latest = activity.getSharedPreferences("update", MODE_PRIVATE)
                    .getString("latestName", "");
            verRow = activity.createSettingRow("버전",
                    "0.8.1 → " + (latest != null ? latest : "") + " 업데이트",
                    new SettingsActionHandler(activity, 1));
        } else {
            verRow = CallHelper.isLatestVersionKnown(activity)
                    ? activity.createSettingRow("버전", "0.8.1 · 최신 버전", null)
                    : activity.createSettingRow("버전", "0.8.1", null);
        }
        verBox.addView(verRow);
    }

    public final int dpToPx(int dp) {
        // The cast truncates toward zero. For example, 10dp at density 2.625 is 26.25, which
        // becomes 26px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /** 서비스 웹 주소 뒤에 경로를 붙여 브라우저로 연다. 실패해도 무시한다. */
    public final void openWebPage(String path) {
        try {
            String base = "https://service.example";
            // 주소 끝의 '/' 는 떼어 낸다
            int end = base.length();
            while (end > 0 && base.charAt(end - 1) == '/') end--;
            Uri url = Uri.parse(base.substring(0, end) + path);
            // Failures such as no app handling ACTION_VIEW throw here and are swallowed by the
            // catch.
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (Throwable e) {
        }
    }

    /**
     * 설정 메뉴 행 한 줄 — 제목+현재값, 탭 가능한 행은 전체 카드가 탭 영역이다.
     */
    public final LinearLayout createSettingRow(String title, String value, Function0<?> action) {
        LinearLayout settingRow = new LinearLayout(this);
        settingRow.setOrientation(LinearLayout.HORIZONTAL); settingRow.setBackgroundResource(R.drawable.bg_row);
        settingRow.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the card spans the full width and wraps
        // its height.
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
        rlp.topMargin = dpToPx(10); settingRow.setLayoutParams(rlp);
        TextView tv = new TextView(this); tv.setText(title); tv.setTextSize(17);
        tv.setTextColor(getColor(R.color.ink));
        // A zero width with weight 1 gives the title all the leftover width, which pushes the
        // value text to the right edge.
        tv.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        settingRow.addView(tv);
        TextView vv = new TextView(this); vv.setText(value); vv.setTextSize(15);
        // The value is drawn in the accent color only on tappable rows, which marks them as
        // actionable.
        vv.setTextColor(getColor(action != null ? R.color.accent_text : R.color.ink_faint));
        settingRow.addView(vv);
        if (action != null) {
            settingRow.setClickable(true);
            // Screen readers announce the title and value together as one tappable item.
            settingRow.setContentDescription(title + ", " + value);
            settingRow.setOnClickListener(new InvokeClickListener(action, 0));
        }
        return settingRow;
    }

    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        int pad = dpToPx(24);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(pad, pad, pad, pad);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(getColor(R.color.bg)); sv.setFitsSystemWindows(true);
        sv.addView(root); setContentView(sv);

        TextView head = new TextView(this);
        head.setText("설정"); head.setTextSize(26); head.setTypeface(head.getTypeface(), Typeface.BOLD);
        head.setTextColor(getColor(R.color.ink)); head.setPadding(0, 0, 0, dpToPx(12));
        root.addView(head);

        // 화면 모드 — 현재 값(밝게/어둡게/폰 설정 따름)을 보여 준다
        SharedPreferences ap = getSharedPreferences("appearance", MODE_PRIVATE);
        String mode = ap.getString("mode", "light");
        if (mode == null) mode = "light";
        // Any stored value other than "dark" or "system", including the default "light", is
        // labelled 밝게.
        String modeLabel = mode.equals("dark") ? "어둡게" : mode.equals("system") ? "폰 설정 따름" : "밝게";
        root.addView(createSettingRow("화면 모드", modeLabel, new SettingsActionHandler(this, 0)));

        // 잠겨 있어도 전화 걸기 — "myhome-phone" 저장소의 lockDial 값(기본 꺼짐)
        android.content.SharedPreferences storePrefs =
                getApplicationContext().getSharedPreferences("myhome-phone", MODE_PRIVATE);
        // The value falls back to false when it has never been stored, so the row shows 꺼짐.
        boolean lockDial = storePrefs.getBoolean("lockDial", false);
        root.addView(createSettingRow("잠겨 있어도 전화 걸기",
                lockDial ? "켜짐" : "꺼짐", new SettingsActionHandler(this, 3)));
        TextView lockHint = new TextView(this);
        lockHint.setText("켜면 잠금화면에 가족 얼굴이 나오고, 누르면 PIN 없이 바로 전화가 걸립니다. "
                + "아이가 쓰는 폰에 켜 두세요.");
        lockHint.setTextSize(13); lockHint.setLineSpacing(0, 1.3f);
        lockHint.setTextColor(getColor(R.color.ink_sub));
        lockHint.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(6));
        root.addView(lockHint);

        // 안내 문서와 문의
        root.addView(createSettingRow("사용 안내", "보기", new SettingsActionHandler(this, 4)));
        root.addView(createSettingRow("이용약관", "보기", new SettingsActionHandler(this, 5)));
        root.addView(createSettingRow("개인정보처리방침", "보기", new SettingsActionHandler(this, 6)));
        root.addView(createSettingRow("문의", "help@service.example", new SettingsActionHandler(this, 7)));

        // 버전 행은 따로 담아 두고 다시 그릴 수 있게 한다
        LinearLayout verBox = new LinearLayout(this);
        verBox.setOrientation(LinearLayout.VERTICAL);
        // The container is added before it has content, which fixes the version row's place as the
        // last item in the list.
        root.addView(verBox);
        // The first render uses the install source and the stored update state, before the update
        // check on the next line runs.
        renderVersion(verBox, this);
        // 업데이트 확인 — 결과는 버전 상자 처리기로 넘긴다
        CallHelper.checkForUpdate(this, true, new UiAction(this, verBox, 0));

        // 루트 레이아웃 처리기를 백그라운드 스레드로 돌린다
        new Thread(() -> new UiAction(this, root, 1).invoke()).start();
    }

}
