/*
 * Translates Anthropic Messages responses into lists of LlmStreamEvent wrapped in ProtocolOutcome,
 * and supplies the request headers and body (body building is delegated to AnthropicWire). For
 * streams, each SSE frame's data is parsed as JSON and dispatched on its "type" field. The only
 * shared state is stopReason, which carries the value from message_delta frames to the later
 * message_stop frame, so frames of one stream must pass through one instance in order.
 * onResponseBody handles a whole non-streamed JSON body in one call.
 */
package com.callerix.gravitywell.core.llm.anthropic

import com.callerix.gravitywell.core.llm.LlmError
import com.callerix.gravitywell.core.llm.LlmRequest
import com.callerix.gravitywell.core.llm.LlmStreamEvent
import com.callerix.gravitywell.core.llm.ModelCapabilities
import com.callerix.gravitywell.core.llm.ProtocolAdapter
import com.callerix.gravitywell.core.llm.ProtocolOutcome
import com.callerix.gravitywell.core.llm.asArr
import com.callerix.gravitywell.core.llm.asInt
import com.callerix.gravitywell.core.llm.asObj
import com.callerix.gravitywell.core.llm.asStr
import com.callerix.gravitywell.core.llm.field
import com.callerix.gravitywell.core.llm.llmJson
import com.callerix.gravitywell.core.llm.sse.SseFrame
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Anthropic Messages 协议适配器（把 SSE 事件折叠为 [LlmStreamEvent]）。
 *
 * 帧级状态：[onFrame] 在内存累积 `stop_reason`，`message_stop` 时随 [LlmStreamEvent.Completed] 发出。
 *
 * - `content_block_delta`（`text_delta`）→ [LlmStreamEvent.TextDelta]；其余 delta 类型忽略。
 * - `message_delta` → 记录 `stop_reason` + usage。
 * - `message_start` → [LlmStreamEvent.Started]（模型名）+ usage。
 * - `message_stop` → [LlmStreamEvent.Completed]。
 * - `error` 事件 → [ProtocolOutcome.Failed]：`overloaded_error` 映射 [LlmError.ServerBusy]，
 *   其余 [LlmError.Protocol]。
 * - `stop_reason == "refusal"`（非流响应）→ [ProtocolOutcome.Failed] [LlmError.Refused]。
 */
class AnthropicProtocol : ProtocolAdapter {

    /**
     * Latest non-null stop_reason from a message_delta; stays null until one arrives, and
     * message_stop reports whatever it holds at that moment.
     */
    private var stopReason: String? = null

    override fun headers(apiKey: String): Map<String, String> = mapOf(
        "content-type" to "application/json",
        "x-api-key" to apiKey,
        "anthropic-version" to ANTHROPIC_VERSION,
    )

    override fun body(request: LlmRequest, caps: ModelCapabilities, includeStreamUsage: Boolean): String =
        AnthropicWire.build(request, caps).toString()

    override fun onFrame(frame: SseFrame): ProtocolOutcome {
        // Unparseable or non-object frame data yields an empty event list instead of a failure, so
        // such frames are skipped silently.
        val data = runCatching { llmJson.parseToJsonElement(frame.data).asObj() }.getOrNull()
            ?: return ProtocolOutcome.Events(emptyList())
        // A missing or non-string type makes asStr return null, which falls through to the
        // ignoring else branch.
        return when (data.field("type").asStr()) {
            "message_start" -> {
                val msg = data.field("message").asObj()
                val u = usageOf(msg.field("usage"))
                ProtocolOutcome.Events(buildList {
                    add(LlmStreamEvent.Started(model = msg.field("model").asStr()))
                    // Usage is added after Started only when usageOf found at least one token
                    // count.
                    u?.let(::add)
                })
            }
            "content_block_delta" -> {
                val delta = data.field("delta").asObj()
                // 只取 text_delta 的文本，其他 delta 类型不产出事件
                val text = if (delta.field("type").asStr() == "text_delta") delta.field("text").asStr().orEmpty() else ""
                ProtocolOutcome.Events(if (text.isEmpty()) emptyList() else listOf(LlmStreamEvent.TextDelta(text)))
            }
            "message_delta" -> {
                // The elvis keeps the earlier value, so a later message_delta without stop_reason
                // does not erase an "end_turn" seen before.
                stopReason = data.field("delta").asObj().field("stop_reason").asStr() ?: stopReason
                ProtocolOutcome.Events(listOfNotNull(usageOf(data.field("usage"))))
            }
            "error" -> ProtocolOutcome.Failed(errorOf(data))
            "message_stop" -> ProtocolOutcome.Events(listOf(LlmStreamEvent.Completed(stopReason = stopReason)))
            else -> ProtocolOutcome.Events(emptyList())      // ping、content_block_start/stop、未知事件 → 忽略
        }
    }

    /** 非流响应体：拼接 `content[type=="text"].text` + usage + stop_reason。 */
    override fun onResponseBody(json: JsonObject): ProtocolOutcome {
        val stop = json.field("stop_reason").asStr()
        // Refusal is checked before reading content, so any text in a refused response is
        // discarded; in onFrame a refusal only travels inside Completed.
        if (stop == "refusal") return ProtocolOutcome.Failed(LlmError.Refused(stop))
        // Non-text blocks are dropped and text blocks are concatenated with no separator, e.g.
        // text "Hi", a tool_use block, then text " there" gives "Hi there".
        val text = (json.field("content").asArr().orEmpty()).mapNotNull { el ->
            val o = el.asObj()
            if (o.field("type").asStr() == "text") o.field("text").asStr() else null
        }.joinToString("")
        return ProtocolOutcome.Events(buildList {
            if (text.isNotEmpty()) add(LlmStreamEvent.TextDelta(text))
            usageOf(json.field("usage"))?.let(::add)
            // Completed is always the last event, even when stop_reason is absent.
            add(LlmStreamEvent.Completed(stopReason = stop))
        })
    }

    private fun usageOf(el: JsonElement?): LlmStreamEvent.Usage? {
        val u = el.asObj() ?: return null
        val input = u.field("input_tokens").asInt()
        val output = u.field("output_tokens").asInt()
        val cacheRead = u.field("cache_read_input_tokens").asInt()
        val cacheWrite = u.field("cache_creation_input_tokens").asInt()
        // All four counts absent means no Usage event at all; if any one is present, the others
        // stay null in the event.
        if (input == null && output == null && cacheRead == null && cacheWrite == null) return null
        return LlmStreamEvent.Usage(inputTokens = input, outputTokens = output, cacheReadTokens = cacheRead, cacheWriteTokens = cacheWrite)
    }

    private fun errorOf(data: JsonObject): LlmError {
        val err = data.field("error").asObj()
        // An absent or blank message is replaced by the fixed fallback text.
        val message = err.field("message").asStr().orEmpty().ifBlank { "服务端在流中报错" }
        // Only overloaded_error maps to ServerBusy, with a status of 529 supplied here rather than
        // read from the frame; every other error type becomes Protocol.
        return if (err.field("type").asStr() == "overloaded_error") {
            // 流中过载：按 529 映射为 ServerBusy。
            LlmError.ServerBusy(529, message)
        } else {
            LlmError.Protocol(message)
        }
    }

    private companion object {
        // Anthropic API 版本请求头的取值。
        const val ANTHROPIC_VERSION = "2023-06-01"
    }
}
