package com.callerix.gravitywell.core.domain.well

import kotlinx.serialization.Serializable

/** 关注条款标签来源（HTML `.target-list li .tag` 的 class 与文案）。 */
@Serializable
enum class FocusTagKind(val htmlClass: String, val label: String) {
    COMMITTEE("tag-committee", "委员会"),
    RADAR("tag-radar", "雷达"),
    RULE("tag-rule", "规则"),
    /**
     * MANUAL reuses the rule tag's HTML class; only the label differs.
     */
    MANUAL("tag-rule", "手动");
}
