/*
 * Runnable that carries out one StandbyService step, chosen by mode, when it is run or posted.
 */
package app.call;

import android.content.Intent;

import com.elvevex.myhomephone.CallService;
import com.elvevex.myhomephone.StandbyService;

public final class StandbyTask implements Runnable {
    public final int mode;
    public final StandbyService service;

    public StandbyTask(StandbyService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (mode) {
            // Mode 0 logs, stops the ringing, clears callInProgress and stops CallService, and it
            // ends the telecom call only when a TelecomCallManager is present.
            case 0:
                EventLog.log(service, "\ubca8 \ud14c\uc2a4\ud2b8 \uc815\ub9ac");
                StandbyService standby = service;
                standby.stopRinging();
                standby.callInProgress = false;
                standby.stopService(new Intent(standby, CallService.class));
                TelecomCallManager callManager = standby.telecomController;
                if (callManager != null) {
                    callManager.endCall("\ubca8 \ud14c\uc2a4\ud2b8 \uc815\ub9ac");
                    break;
                }
                break;
            case 1:
                // Mode 1 only updates the standby notification.
                service.showStandbyNotification("\ud1b5\ud654 \uc885\ub8cc");
                break;
            // Mode 2 calls stopIfIdle without a condition, while the default branch skips it
            // whenever the static keepAlive flag is set.
            case 2:
                service.stopIfIdle();
                break;
            default:
                if (!StandbyService.keepAlive) {
                    service.stopIfIdle();
                }
                break;
        }
    }
}
