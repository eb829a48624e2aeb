package com.callerix.gravitywell.core.llm

import kotlinx.serialization.json.JsonObject

/**
 * 厂商无关的请求。
 *
 * 契约：
 *  - [messages] 不得以 assistant 消息结尾。5 系模型已移除
 *    assistant prefill（以 assistant 结尾会 400），因此本类在构造时校验。
 *  - [system] 系统提示块列表。
 *  - [jsonSchema] 卡片输出 schema；纯对话为 null。
 */
data class LlmRequest(
    val model: String,
    val messages: List<LlmMessage>,
    val maxTokens: Int,
    val system: List<SystemBlock> = emptyList(),
    val effort: Effort? = null,
    val think: Boolean = true,
    val jsonSchema: JsonObject? = null,
    val stream: Boolean = true,
) {
    /**
     * An empty message list passes this check, since its last role is null; copy() reruns it and
     * throws IllegalArgumentException on failure.
     */
    init {
        // 契约校验：不得以 assistant 结尾
        require(messages.lastOrNull()?.role != LlmMessage.Role.ASSISTANT) {
            "messages 必须以 user 结尾：5 系模型已移除 assistant prefill，以 assistant 结尾会收到 400"
        }
    }
}
