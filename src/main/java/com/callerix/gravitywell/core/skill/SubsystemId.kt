/*
 * Defines five subsystems, pairing each with a display label, the SkillAsset holding its approach,
 * a default EndpointSlot and a one-line blurb.
 */
package com.callerix.gravitywell.core.skill

import com.callerix.gravitywell.core.settings.EndpointSlot

/**
 * 五个能力子系统的稳定标识。
 */
enum class SubsystemId(
    /** 入口名。 */
    val label: String,
    /** 它的思路长在哪个技能包里。 */
    val reference: SkillAsset,
    /** 它默认交给哪条端点槽。 */
    val slot: EndpointSlot,
    /** 进入之前先说清楚它是什么。 */
    val blurb: String,
) {
    EXPLORATION("勘探", SkillAsset.EXPLORATION, EndpointSlot.DEEP, "多轮对话，确立三条铁律"),
    /**
     * Only RADAR and INTERVENTION default to the QUICK slot; the other three entries use DEEP.
     */
    RADAR("雷达", SkillAsset.RADAR, EndpointSlot.QUICK, "把一段日常描述变成航向偏移报告"),
    INTERVENTION("干预", SkillAsset.INTERVENTION, EndpointSlot.QUICK, "我陷入了某种状态，5 分钟内拉回来"),
    COMMITTEE("委员会", SkillAsset.COMMITTEE, EndpointSlot.DEEP, "三种视角开一场季度会议"),
    EXECUTION("执行之井", SkillAsset.EXECUTION, EndpointSlot.DEEP, "把结论落成一张导航图"),
}
