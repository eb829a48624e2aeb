/*
 * Turns week counts into the well's display values: a clamped percent and arc fraction, plus
 * colour levels for time left and for progress.
 */
package com.callerix.gravitywell.core.domain.well

import kotlin.math.roundToInt

/**
 * 主视觉等级规则
 */
object WellVisuals {

    /**
     * 剩余时间等级
     */
    fun remainingLevel(remainingWeeks: Double): RemainingLevel = when {
        // Inclusive bounds: exactly 1.0 week is RED and exactly 3.0 is YELLOW.
        remainingWeeks <= 1.0 -> RemainingLevel.RED
        remainingWeeks <= 3.0 -> RemainingLevel.YELLOW
        else -> RemainingLevel.GREEN
    }

    /**
     * 进度条等级
     */
    fun progressLevel(percent: Int): ProgressLevel = when {
        // Strict bounds: 80 stays WARNING and 81 is DANGER.
        percent > 80 -> ProgressLevel.DANGER
        percent > 60 -> ProgressLevel.WARNING
        else -> ProgressLevel.NORMAL
    }

    /**
     * 进度百分比 0-100，整数
     */
    fun progressPercent(spentWeeks: Double, totalWeeks: Double): Int {
        // A zero or negative total reads as full instead of dividing by zero.
        if (totalWeeks <= 0) return 100
        return ((spentWeeks / totalWeeks) * 100).roundToInt().coerceIn(0, 100)
    }

    /**
     * 填充弧线比例 0f-1f
     */
    fun progressFraction(spentWeeks: Double, totalWeeks: Double): Float {
        if (totalWeeks <= 0) return 1f
        return (spentWeeks / totalWeeks).toFloat().coerceAtMost(1f).coerceAtLeast(0f)
    }
}
