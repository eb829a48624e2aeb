/*
 * Goal categories, each with the phase length in weeks that WellCalculator uses when no deadline
 * is given, plus a display name.
 */
package com.callerix.gravitywell.core.domain.well

import kotlinx.serialization.Serializable

/**
 * 风格化目标类型 —— 决定默认时段周数与里程碑模板。
 */
@Serializable
enum class GoalType(val defaultWeeks: Double, val displayName: String) {
    COMMITTEE(12.0, "委员会核心目标"),
    RADAR(3.0, "雷达紧急调整"),
    LEARNING(8.0, "学习类目标"),
    TOOLING(2.0, "工具迭代"),
    GENERIC(8.0, "通用目标");
}
