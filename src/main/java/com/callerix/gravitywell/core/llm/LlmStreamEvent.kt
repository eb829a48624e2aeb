package com.callerix.gravitywell.core.llm

/**
 * 厂商无关的统一流式事件。
 * 各后端把厂商的原生增量事件翻译到这几类，
 * 上层只认语义，不认线协议。
 */
sealed interface LlmStreamEvent {
    /** 流开始 */
    data class Started(val model: String?) : LlmStreamEvent
    /** 正文增量（纯文本）。 */
    data class TextDelta(val text: String) : LlmStreamEvent
    /** token 用量（usage 增量）。 */
    data class Usage(
        val inputTokens: Int? = null,
        val outputTokens: Int? = null,
        val cacheReadTokens: Int? = null,
        val cacheWriteTokens: Int? = null,
    ) : LlmStreamEvent
    /** 流结束；stopReason 厂商原样透出。 */
    data class Completed(val stopReason: String?) : LlmStreamEvent
}
