/*
 * Three milestone states with Chinese labels and Markdown marks. JSON and string forms go through
 * MilestoneStatusSerializer, whose lenient parse falls back to fromMarkdownMark for Markdown text.
 */
package com.callerix.gravitywell.core.domain.well

import kotlinx.serialization.Serializable

/**
 * 里程碑状态；序列化规则见 [MilestoneStatusSerializer]。
 */
@Serializable(with = MilestoneStatusSerializer::class)
enum class MilestoneStatus {
    DONE,
    ACTIVE,
    PENDING;

    /**
     * 中文状态描述：「已完成」「进行中」「待启动」。
     */
    val label: String
        get() = when (this) {
            DONE -> "已完成"
            ACTIVE -> "进行中"
            PENDING -> "待启动"
        }

    /**
     * Markdown 锚点行尾文案：已完成 ● / 进行中 ● / 待启动 ○。
     * 进行中与已完成同样为实心圆点，区别仅在 [label] 中文。
     */
    val markdownMark: String
        get() = when (this) {
            DONE -> "● $label"
            ACTIVE -> "● $label"
            PENDING -> "○ $label"
        }

    companion object {
        /**
         * 解析 Markdown 中「已完成」「进行中」「待启动」三标记（忽略首尾空白）。
         * 同时出现多个标记时按 已完成 → 进行中 → 待启动 的顺序取第一个匹配；都不含则返回 null。
         */
        fun fromMarkdownMark(raw: String): MilestoneStatus? {
            val s = raw.trim().replace('\u3000', ' ')
            // The checks use contains, so surrounding marks or text are ignored: "● 进行中" yields
            // ACTIVE. Text that holds both 已完成 and 进行中 yields DONE because of the check order.
            if (s.contains("已完成")) return DONE
            if (s.contains("进行中")) return ACTIVE
            if (s.contains("待启动")) return PENDING
            return null
        }
    }
}
