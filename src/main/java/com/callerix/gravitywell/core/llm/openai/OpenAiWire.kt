package com.callerix.gravitywell.core.llm.openai

import com.callerix.gravitywell.core.llm.LlmMessage
import com.callerix.gravitywell.core.llm.LlmRequest
import com.callerix.gravitywell.core.llm.ModelCapabilities
import com.callerix.gravitywell.core.llm.StructuredOutputSupport
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * [LlmRequest] → OpenAI Chat Completions 请求体：
 *
 * - 系统指令写进 `messages[0]` 的 `role:"system"` 消息——多个系统块用 [SYSTEM_SEPARATOR]
 *   拼起来；`cacheBreakpoint` 一概忽略；
 * - 思考模式与 effort 都不发；
 * - `max_tokens` 仍经 [ModelCapabilities.clampMaxTokens] 钳过；
 *   流式时带 `stream_options:{include_usage:true}`（见 [build] 的 [includeUsage] 说明）。
 * - 结构化输出走 `response_format:{type:"json_object"}`；[ModelCapabilities.structuredOutput]
 *   为 PROMPT_ONLY 的模型不发这个字段，退化路径交给 prompt 兜底。`LlmRequest.jsonSchema`
 *   本身不写进请求体。
 *
 * 本对象无状态、纯函数——只负责把领域类型序列化成 [JsonObject]。
 */
object OpenAiWire {

    /** 多系统块拼接用的分隔串。 */
    private const val SYSTEM_SEPARATOR = "\n\n"

    /**
     * @param includeUsage 是否在流式请求里带 `stream_options:{include_usage:true}` 要求尾帧
     *   回传 usage。默认开。
     */
    fun build(req: LlmRequest, caps: ModelCapabilities, includeUsage: Boolean = true): JsonObject = buildJsonObject {
        put("model", req.model)
        put("max_tokens", caps.clampMaxTokens(req.maxTokens))
        if (req.stream) {
            put("stream", true)
            // 要求服务端在流末尾回传 usage，用于记账。
            if (includeUsage) putJsonObject("stream_options") { put("include_usage", true) }
        }
        putJsonArray("messages") {
            // When present, the system message is always `messages[0]`, ahead of all conversation
            // turns.
            if (req.system.isNotEmpty()) {
                addJsonObject {
                    put("role", "system")
                    // Blocks "A" and "B" become "A\n\nB"; each block's cacheBreakpoint is dropped.
                    put("content", req.system.joinToString(SYSTEM_SEPARATOR) { block -> block.text })
                }
            }
            req.messages.forEach { m ->
                addJsonObject {
                    // Every role other than USER is sent as "assistant".
                    put("role", if (m.role == LlmMessage.Role.USER) "user" else "assistant")
                    put("content", m.text)
                }
            }
        }

        // Only the presence of a schema matters here. Any support level other than PROMPT_ONLY
        // gets `json_object`, and the schema itself is never sent.
        if (req.jsonSchema != null && caps.structuredOutput != StructuredOutputSupport.PROMPT_ONLY) {
            putJsonObject("response_format") {
                put("type", "json_object")
            }
        }
    }
}
