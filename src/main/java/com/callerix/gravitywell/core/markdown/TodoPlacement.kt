package com.callerix.gravitywell.core.markdown

/** 待办落区枚举 */
enum class TodoPlacement(val key: String, val label: String) {
    /**
     * Each key is a lowercase identifier string; label holds the display text.
     */
    FOCUS("focus", "当前聚焦"),
    FROZEN("frozen", "冻结项目"),
    POOL("pool", "待办池"),
}
