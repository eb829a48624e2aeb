package com.callerix.gravitywell.core.llm.anthropic

/**
 * 思考模式的最终 wire 决策。引擎算出来、[AnthropicWire.build] 按值序列化——把
 * "判可行性"和"落字段"解耦。
 */
sealed interface ThinkingPlan {
    /**
     * Carries no data; build writes no `thinking` key for it.
     */
    data object Omit : ThinkingPlan
    /** [wireType] 来自 `disabledWireType()`。 */
    data class Disabled(val wireType: String) : ThinkingPlan
}
