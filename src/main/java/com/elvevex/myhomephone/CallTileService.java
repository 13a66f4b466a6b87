/*
 * A Quick Settings tile that is marked active only on registered devices and that opens the home
 * screen when tapped. onStartListening refreshes the tile state each time the tile becomes
 * visible. onClick logs the keyguard state, returns early on unregistered devices, and otherwise
 * launches CallHelper's home intent. The launch path depends on the API level.
 */
package com.elvevex.myhomephone;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.text.SimpleDateFormat;

import app.call.CallHelper;
import app.call.EventLog;

/**
 * 퀵 설정 타일 — 등록된 기기에서 탭하면 홈 화면을 연다.
 */
public final class CallTileService extends TileService {

    @Override
    public final void onStartListening() {
        super.onStartListening();
        Tile tile = getQsTile();
        // getQsTile can return null, for example when the tile is not bound, and there is then
        // nothing to update.
        if (tile == null) return;
        tile.setState(CallHelper.isRegistered(this) ? Tile.STATE_ACTIVE : Tile.STATE_UNAVAILABLE);
        tile.updateTile();
    }

    /** 탭 = 홈 실행. 미등록 기기는 무시한다. */
    @Override
    public final void onClick() {
        KeyguardManager km = getSystemService(KeyguardManager.class);
        SimpleDateFormat dateFormat = EventLog.timestampFormat; // 값은 쓰지 않는다
        // If KeyguardManager is unavailable, both values are logged as null.
        EventLog.log(this, "타일 탭 (잠김=" + (km != null ? km.isKeyguardLocked() : null)
                + ", 보안잠금=" + (km != null ? km.isDeviceSecure() : null) + ")");
        if (!CallHelper.isRegistered(this)) {
            EventLog.log(this, "타일 탭 무시: 아직 등록되지 않은 기기");
            return;
        }
        boolean queried = HomeActivity.loggedKeyguardState; // 정적 필드 읽기 — 값은 쓰지 않는다
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated taps reuse one PendingIntent and
        // refresh its extras.
        PendingIntent pi = PendingIntent.getActivity(this, 0, CallHelper.createHomeIntent(this, ""),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // From API 34 the PendingIntent overload is used, because the Intent overload is
        // deprecated there. Older versions pass the Intent directly.
        if (Build.VERSION.SDK_INT >= 34) {
            startActivityAndCollapse(pi);
        } else {
            startActivityAndCollapse(CallHelper.createHomeIntent(this, ""));
        }
    }
}
