/*
 * Supplies four phase names per goal type and splits a total week count into four contiguous
 * phases by fixed percentage weights. periodLabels turns those fractional ranges into whole-week
 * display labels that follow one another.
 */
package com.callerix.gravitywell.core.domain.well

import kotlin.math.roundToInt

/**
 * 里程碑模板。
 * 模板表给出各类目标的阶段名称与时间权重；
 * 阶段时间由时段周数 × 权重独立派生。
 */
object MilestoneTemplate {

    /**
     * The weights sum to 100, so the last range ends at totalWeeks. Their order matches the four
     * names returned by namesFor.
     */
    val WEIGHTS_PERCENT = listOf(20, 40, 25, 15)

    fun namesFor(goalType: GoalType): List<String> = when (goalType) {
        GoalType.COMMITTEE -> listOf("需求与架构", "核心功能", "集成测试", "交付发布")
        GoalType.LEARNING -> listOf("知识框架", "重点突破", "模拟冲刺", "应试完成")
        GoalType.TOOLING -> listOf("可用", "实用", "优化", "发布")
        GoalType.RADAR -> listOf("问题定位", "方案设计", "执行修复", "验证闭环")
        GoalType.GENERIC -> listOf("启动", "推进", "收尾", "完成")
    }

    /**
     * [totalWeeks] 周总时长；返回 `[start,end]` 区间（周，端点可非整数），首尾与时段首尾一致、段间无缝。
     */
    fun periodsFor(totalWeeks: Double): List<ClosedFloatingPointRange<Double>> {
        var start = 0.0
        return WEIGHTS_PERCENT.map { percent ->
            val length = totalWeeks * percent / 100.0
            val seg = start..(start + length)
            start += length
            seg
        }
    }

    /**
     * 各阶段的对外展示标签（如 `第 1–2 周`）。
     * 每段周数取整并钳到 `≥1 周`，各段依次衔接，消除显示重叠。
     */
    fun periodLabels(totalWeeks: Double): List<String> {
        var cursorWeek = 1
        return periodsFor(totalWeeks).map { range ->
            val length = (range.endInclusive - range.start).roundToInt().coerceAtLeast(1)
            val from = cursorWeek
            val to = cursorWeek + length - 1
            cursorWeek = to + 1
            "第 $from–$to 周"
        }
    }
}
