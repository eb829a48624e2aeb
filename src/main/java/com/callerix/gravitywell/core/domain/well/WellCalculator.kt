/*
 * Builds a WellWindow from a goal type, phase start, today and an optional deadline. Week spans
 * come from whole-day differences divided by seven. The progress fraction, percentage and both
 * visual levels are delegated to WellVisuals.
 */
package com.callerix.gravitywell.core.domain.well

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * 引力阱核心计算。
 *
 * ```
 * 目标总时长 = deadline 有值 ? (目标日 - 时段启动日) / 7 : goalType.defaultWeeks
 * 已用 = (今日 - 时段启动日) / 7
 * 剩余 = deadline 有值 ? (目标日 - 今日) / 7 : 目标总时长 - 已用
 * ```
 * **超额**：`remaining` 为负属合法态，此时 overdue 为 `true`；不拒绝计算。
 */
object WellCalculator {

    private const val DAYS_PER_WEEK = 7.0

    /**
     * The result is negative when to precedes from, so 10 days back gives about -1.43; fractional
     * weeks are kept.
     */
    fun weeksBetween(from: LocalDate, to: LocalDate): Double =
        ChronoUnit.DAYS.between(from, to) / DAYS_PER_WEEK

    /**
     * 无 [deadline] 时总时长取 [goalType] 的默认周数。
     */
    fun compute(
        goalType: GoalType,
        phaseStart: LocalDate,
        today: LocalDate,
        deadline: LocalDate? = null,
    ): WellWindow {
        val used = weeksBetween(phaseStart, today)
        // With no deadline, a COMMITTEE phase started 14 days ago gives used 2.0, total 12.0 and
        // remaining 10.0. With a deadline 70 days after the start, total is 10.0 and remaining is
        // 8.0, and the goal type is ignored.
        val (total, remaining) = if (deadline != null) {
            weeksBetween(phaseStart, deadline) to weeksBetween(today, deadline)
        } else {
            val planned = goalType.defaultWeeks
            planned to (planned - used)
        }
        // The percentage is computed once and reused for progressLevel, so the level and the
        // displayed percent always agree.
        val percent = WellVisuals.progressPercent(used, total)
        return WellWindow(
            phaseStart = phaseStart,
            totalWeeks = total,
            spentWeeks = used,
            remainingWeeks = remaining,
            deadline = deadline,
            isOverdue = remaining < 0,
            progressPercent = percent,
            progressFraction = WellVisuals.progressFraction(used, total),
            remainingLevel = WellVisuals.remainingLevel(remaining),
            progressLevel = WellVisuals.progressLevel(percent),
        )
    }
}
