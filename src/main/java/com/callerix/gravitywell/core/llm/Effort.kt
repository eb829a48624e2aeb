package com.callerix.gravitywell.core.llm

/**
 * 回答质量档位。wire 为发请求时写入的档位值，空串表示不带对应字段。
 */
enum class Effort(val wire: String, val label: String) {
    LOW("", ""),
    MEDIUM("medium", ""),
    HIGH("high", ""),
    XHIGH("", ""),
    MAX("max", ""),
}
