/*
 * Plays a one-second tone and reposts itself every three seconds on the main handler. It keeps
 * repeating until it runs and finds MainLog.tone null.
 */
package app.call;

import android.media.ToneGenerator;

import kotlin.ResultKt;

public final class ToneRunnable implements Runnable {
    @Override
    public final void run() {
        ToneGenerator toneGenerator = MainLog.tone;
        if (toneGenerator == null) {
            return;
        }
        try {
            toneGenerator.startTone(23, 1000);
        } catch (Throwable th) {
            // A failure from startTone is swallowed, and the repost below still happens.
            ResultKt.createFailure(th);
        }
        MainLog.mainHandler.postDelayed(this, 3000L);
    }
}
