/*
 * Draws five pastel bars whose heights follow a smoothed voice level. The level setter scales the
 * input by 5 and takes a rise at once. A fall is blended with the previous value. Changes smaller
 * than 0.01 are dropped without a redraw.
 */
package com.elvevex.myhomephone

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.ksides.mandulonglong.R

import kotlin.math.abs

/**
 * 마이크 미터 — 색상이 있는 막대 5개가 음성 레벨에 반응한다.
 */
class MicMeter(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    // 즉시 반응(상승), 부드럽게 감쇠.
    var level: Float = 0f
        set(value) {
            val previous = field
            var target = (value * 5f).coerceAtLeast(0f) // 보정 게인
            // 상승은 빠르게, 하강은 천천히
            if (!(target > previous)) {
                // For example, a previous value of 0.5 and an input of 0 give 0.3.
                target = target * 0.4f + 0.6f * previous
            }
            // 사실상 변화 없음 — 재그리기 생략
            if (abs(target - previous) < 0.01f) return
            field = target
            invalidate()
        }

    private val paint = Paint()
    private val colors = intArrayOf(
        context.getColor(R.color.pastel_pink),
        context.getColor(R.color.pastel_lavender),
        context.getColor(R.color.pastel_mint)
    )
    private val weights = floatArrayOf(0.45f, 0.80f, 1.0f, 0.70f, 0.50f)

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val bar = w / weights.size
        val barW = bar * 0.6f
        val minH = h * 0.15f

        for (i in weights.indices) {
            // Each bar has a floor of 15% of the height, for example 15 + 85 × 0.5 × 1.0 = 57.5
            // with h = 100 and level 0.5.
            val bh = minH + (h - minH) * level * weights[i]
            // Three colours over five bars give pink, lavender, mint, pink, lavender.
            paint.color = colors[i % colors.size]
            // Each bar is centred in its slot, taking 60% of the slot width.
            val left = i * bar + (bar - barW) / 2f
            canvas.drawRect(left, h - bh, left + barW, h, paint)
        }
    }
}
