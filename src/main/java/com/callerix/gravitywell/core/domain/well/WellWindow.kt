package com.callerix.gravitywell.core.domain.well

import java.time.LocalDate

/**
 * 引力井主视觉模型。
 */
data class WellWindow(
    val phaseStart: LocalDate,
    val totalWeeks: Double,
    val spentWeeks: Double,
    val remainingWeeks: Double,
    val deadline: LocalDate?,
    val isOverdue: Boolean,
    val progressPercent: Int, // 0-100 整数
    val progressFraction: Float, // 0f-1f 弧线比例
    val remainingLevel: RemainingLevel, // GREEN/YELLOW/RED
    val progressLevel: ProgressLevel, // NORMAL/WARNING/DANGER
)
