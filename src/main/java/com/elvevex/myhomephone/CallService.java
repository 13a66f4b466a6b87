package com.elvevex.myhomephone;

import kotlin.ResultKt;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.PowerManager;

import java.text.SimpleDateFormat;

import app.call.CallHelper;
import app.call.EventLog;
import app.call.HubSocketClient;

import kotlin.Result.Failure;
import kotlin.Unit;

/**
 * 통화 중에만 도는 전경 서비스 — 통화 알림을 띄우고, 기기가 지원하면 근접 센서 화면 끄기를 켠다.
 */
public final class CallService extends Service {

    /**
     * Binding always returns null, so the service can only be started, never bound.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null; // 바인드 없음
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null here. The defaults keep the notification arguments non-null: the
        // peer becomes "통화" and the callId becomes "".
        String peer = intent != null ? intent.getStringExtra("peer") : null;
        if (peer == null) peer = "통화";
        String callId = intent != null ? intent.getStringExtra("callId") : null;
        if (callId == null) callId = "";
        StandbyService service = StandbyService.instance;
        // The hub socket only counts when the standby service exists and is not web-connected. In
        // every other case hubConnected is false.
        HubSocketClient socket = service != null && !service.webConnected ? service.socket : null;
        boolean hubConnected = socket != null && socket.connected;
        // 마이크 권한이 있을 때만 전화 통화 타입으로 전경 서비스를 시작한다.
        int micPermission = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO);
        if (micPermission == PackageManager.PERMISSION_GRANTED) {
            Object promoted;
            // If startForeground with the phone-call type throws, the throwable is turned into a
            // Failure instead of crashing the service.
            try {
                startForeground(3,
                        CallHelper.buildOngoingCallNotification(this, peer, callId, hubConnected),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
                promoted = Unit.INSTANCE;
            } catch (Throwable e) {
                promoted = ResultKt.createFailure(e);
            }
            if (promoted instanceof Failure) {
                // 시작에 실패하면 크래시 없이 서비스를 멈춘다.
                SimpleDateFormat dateFormat = EventLog.timestampFormat; // 값은 쓰지 않는다
                EventLog.log(this, "microphone FGS 시작 실패: "
                        + ((Failure) promoted).exception);
                // This path leaves before any proximity handling. START_NOT_STICKY means the
                // system does not restart the service after it stops.
                stopSelf();
                return START_NOT_STICKY;
            }
            EventLog.log(this, "통화 FGS 시작됨");
        } else {
            // 권한이 없으면 서비스 타입 없이 전경 서비스만 시작하고, 근접 센서 처리는 하지 않는다.
            EventLog.log(this, "마이크 권한 없음 -> microphone FGS 생략");
            startForeground(3,
                    CallHelper.buildOngoingCallNotification(this, peer, callId, hubConnected));
            return START_NOT_STICKY;
        }
        // 근접 센서 화면 끄기는 기기가 그 WakeLock 레벨을 지원할 때만 켠다.
        PowerManager pm = getSystemService(PowerManager.class);
        if (pm != null && pm.isWakeLockLevelSupported(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            // The flag is set before the lock update, the same order onDestroy uses when it clears
            // the flags.
            CallHelper.inCall = true;
            CallHelper.updateProximityLock(this);
        } else {
            EventLog.log(this, "근접 센서 화면 끄기: 이 기기가 지원하지 않음");
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        // This runs on every stop, including the failure and no-permission paths where inCall was
        // never set to true.
        CallHelper.inCall = false;
        CallHelper.proximityEnabled = false;
        CallHelper.updateProximityLock(this);
        EventLog.log(this, "CallService 종료");
        super.onDestroy();
    }
}
