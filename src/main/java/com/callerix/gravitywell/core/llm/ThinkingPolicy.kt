package com.callerix.gravitywell.core.llm

/**
 * 思考/推理模式，决定禁用值的 wire 形式及其可发送的 effort 范围：
 * - [NONE]：无禁用值。
 * - [ADAPTIVE_OR_DISABLED]：禁用值为 `disabled`，**仅当 `effort <= High` 时才可发送**。
 * - [ADAPTIVE_OR_BETWEEN_TOOLS]：禁用值换为 `between_tools`，同样仅 `effort <= High` 时可发送。
 * - [ADAPTIVE_ONLY]：无禁用值。
 */
enum class ThinkingPolicy {
    NONE,
    ADAPTIVE_OR_DISABLED,
    ADAPTIVE_OR_BETWEEN_TOOLS,
    ADAPTIVE_ONLY,
    ;

    /** 发送禁用值时的 wire `type`：disabled / between_tools；NONE / ADAPTIVE_ONLY 无禁用值。 */
    fun disabledWireType(): String? = when (this) {
        ADAPTIVE_OR_DISABLED -> "disabled"
        ADAPTIVE_OR_BETWEEN_TOOLS -> "between_tools"
        NONE, ADAPTIVE_ONLY -> null
    }

    /** 禁用值在该 effort 下是否可发送。 */
    fun acceptsDisabledAt(effort: Effort): Boolean = when (this) {
        // HIGH itself still accepts the disabled value. Any effort ordered above HIGH rejects it.
        ADAPTIVE_OR_DISABLED, ADAPTIVE_OR_BETWEEN_TOOLS -> effort <= Effort.HIGH
        NONE, ADAPTIVE_ONLY -> false
    }
}
