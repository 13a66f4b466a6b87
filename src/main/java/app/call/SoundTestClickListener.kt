package app.call

import android.view.View
import app.audio.ToneRunnable
import com.elvevex.myhomephone.SoundTestActivity

/**
 * Drives three sound test buttons by action number, reading and updating the activity's ringback
 * state. Action 0 toggles ringback, while the others stop it first and then play a tone on the
 * selected stream.
 */
class SoundTestClickListener(
    val activity: SoundTestActivity,
    val action: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        val soundTest = activity
        when (action) {
            0 ->
                if (soundTest.ringbackPlaying) {
                    soundTest.stopRingback("정지 버튼")
                } else {
                    // Playback is posted to the main handler, while the flag and button label
                    // change at once, so the next tap takes the stop path.
                    MainLog.mainHandler.post(
                        ToneRunnable(
                            soundTest.selectedStream,
                            soundTest.applicationContext,
                            "소리 시험",
                        ),
                    )
                    soundTest.ringbackPlaying = true
                    soundTest.ringback.text = "발신음 정지"
                    soundTest.showResult(TestEvent.RINGBACK)
                }
            1 -> {
                soundTest.stopRingback("연결음을 재생하려고")
                CallUiHelper.playTone(soundTest, 24, 160, "연결", soundTest.selectedStream)
                soundTest.showResult(TestEvent.CONNECTED)
            }
            else -> {
                soundTest.stopRingback("종료음을 재생하려고")
                CallUiHelper.playTone(soundTest, 28, 240, "종료", soundTest.selectedStream)
                soundTest.showResult(TestEvent.ENDED)
            }
        }
    }
}
