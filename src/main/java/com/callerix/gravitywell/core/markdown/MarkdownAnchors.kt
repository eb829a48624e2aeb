/*
 * Holds the fixed heading strings and line prefixes that mark the sections of GRAVITY.md, plus two
 * committee names and an overdue marker, with ALL gathering the seven section headings.
 */
package com.callerix.gravitywell.core.markdown

/**
 * GRAVITY.md 锚点名的常量集合。
 */
object MarkdownAnchors {
    /**
     * Each heading value includes the "## " marker and its emoji.
     */
    const val MILESTONES = "## 🏁 里程碑"
    const val FOCUS = "## 🎯 当前聚焦"
    const val FROZEN = "## 🧊 冻结项目"
    const val POOL = "## 📥 待办池"
    const val SENTRY = "## ⚠️ 偏航哨兵"
    const val COMMITTEE = "## 👥 委员判断"
    const val UPDATES = "## 更新历史"

    /** 当前阶段标题的前缀。 */
    const val PHASE = "## 📍 当前阶段："

    /** 数据基准行的前缀。 */
    const val BASELINE_PREFIX = "> 数据基准："

    // 委员名
    const val JOBS = "乔布斯"
    const val MUNGER = "芒格"

    /** 自动生成行的前缀。 */
    const val GENERATED_PREFIX = "> 由引力井自动生成 · "

    /** 过期标注。 */
    const val OVERDUE_MARK = "（已超期）"

    /** 七处 `##` 锚点集（不含 PHASE 前缀锚点）。 */
    val ALL: List<String> = listOf(MILESTONES, FOCUS, FROZEN, POOL, SENTRY, COMMITTEE, UPDATES)
}
