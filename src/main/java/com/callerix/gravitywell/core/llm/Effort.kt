/*
 * Defines five answer-quality tiers, each pairing the value written into requests with a Chinese
 * display label.
 */
package com.callerix.gravitywell.core.llm

/**
 * 回答质量档位。wire 为发请求时写入的档位值，空串表示不带对应字段。
 */
enum class Effort(val wire: String, val label: String) {
    LOW("low", "低"),
    MEDIUM("medium", "中"),
    HIGH("high", "高"),
    XHIGH("xhigh", "很高"),
    MAX("max", "最高"),
}
