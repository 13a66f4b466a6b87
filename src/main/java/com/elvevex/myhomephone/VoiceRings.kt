package com.elvevex.myhomephone

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import app.call.Pulse
import com.ksides.mandulonglong.R

/**
 * Voice level rings.
 *
 * Floating translucent rounded-square pulses emanate from the center.
 */
class VoiceRings(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    /** The three pastel colors used for the pulses. */
    val colors = intArrayOf(
        context.getColor(R.color.pastel_pink),
        context.getColor(R.color.pastel_lavender),
        context.getColor(R.color.pastel_mint)
    )

    /** Used to cycle between the pastel colors. */
    var colorIndex = 0

    /** List of currently growing pulses. These eventually fade away. */
    val pulses = ArrayList<Pulse>()

    /** Timestamp for the time a pulse was last created. */
    var lastPulseTime = 0L

    /**
     * Size the pulses start from. When it is not above 0, a fraction of the view width is used
     * instead.
     */
    var innerSizePx = 0f

    /**
     * Takes the current voice level and starts a new pulse when the level is high enough and the
     * last pulse is not too recent.
     */
    fun setLevel(level: Float) {
        val now = SystemClock.uptimeMillis()

        /* Too quiet, or too soon after the last pulse: no new pulse. */
        if (!(level >= MIN_SPEAKING_LEVEL && now - lastPulseTime >= MIN_PULSE_GAP_MS)) return
        // Reached only when the level is at least 0.02 and at least 420 ms have passed. A NaN
        // level fails the >= test and is dropped.
        lastPulseTime = now

        /* Pulse strength derived from the level. */
        val strength = (level * 4f).coerceAtLeast(MIN_PULSE_STRENGTH)
        // Colours cycle pink, lavender, mint in creation order. Strength comes from level × 4, so
        // a level of 0.05 passes 0.2 to clamp.
        val color = colors[colorIndex++ % colors.size]
        pulses.add(Pulse(now, color, strength))
        // invalidate starts onDraw, which re-posts itself every frame until the pulse list is
        // empty.
        invalidate()
    }

    /** Is called whenever rendering is requested. */
    override fun onDraw(canvas: Canvas) {
        /* Nothing to draw without pulses. */
        if (pulses.isEmpty()) return
        // One timestamp serves the whole frame. Pulses 1500 ms old or older are removed before
        // drawing, so every drawn progress is in [0, 1).
        val now = SystemClock.uptimeMillis()

        /* Remove any pulses that have finished their animation. */
        pulses.removeAll { now - it.createdAt >= LIFE_MS }

        /* The pulses' starting size. */
        val baseSize = if (innerSizePx > 0f) innerSizePx else width * FALLBACK_BASE
        // With no inner size, the base is 55% of the width: 550 px on a 1000 px view.
        val density = resources.displayMetrics.density
        val cx = width / 2f
        val cy = height / 2f

        /* Draw all the currently active pulses on the screen. */
        for (pulse in pulses) {
            /* Animation progress is a value between 0 and 1. */
            val progress = (now - pulse.createdAt).toFloat() / LIFE_MS.toFloat()
            // The side length runs from baseSize at progress 0 to the full width at 1. With base
            // 550, width 1000 and progress 0.5, it is 775.
            val strength = pulse.strength

            /* The pulse grows from the base size to the full view width. */
            val side = baseSize * (1f + progress * (width / baseSize - 1f))

            paint.color = pulse.color
            // Alpha must be set after color, because setting the colour resets alpha. With
            // progress 0.5 and strength 0.35, alpha is 40.
            paint.alpha = (230 * (1f - progress) * strength).toInt()
            // Width is in dp, scaled to pixels. Strength 0.35 gives 4.4 dp.
            paint.strokeWidth = (3f + 4f * strength) * density
            
            val half = side / 2f
            // Corner radius is 30% of the side, so the shape reads as a rounded square rather than
            // a circle.
            val radius = half * 0.6f
            canvas.drawRoundRect(cx - half, cy - half, cx + half, cy + half, radius, radius, paint)
        }

        /* Keep animating while pulses live. */
        if (pulses.isNotEmpty()) postInvalidateOnAnimation()
    }

    // -------------------------------------------------------------------
    // Constant-ish.
    // -------------------------------------------------------------------

    companion object {
        /** Duration of a pulse in ms. */
        private const val LIFE_MS = 1500L

        /** Minimum voice level threshold. */
        private const val MIN_SPEAKING_LEVEL = 0.02f

        /** Minimum gap between pulses (420 ms = 2.38 pulses per second). */
        private const val MIN_PULSE_GAP_MS = 420L

        /** Second argument of the strength calculation in [setLevel]. */
        private const val MIN_PULSE_STRENGTH = 0.35f

        /** Starting size as a fraction of the view width when no inner size is set. */
        private const val FALLBACK_BASE = 0.55f
    }

} // class VoiceRings
