/*
 * Adapts OpenAI Chat Completions to the shared ProtocolAdapter, building request headers and body
 * and turning SSE frames, or a non-streaming JSON body, into lists of LlmStreamEvent. The
 * streaming path is stateful: started, stopReason, terminated and terminalEmitted carry over
 * between onFrame calls and are read by onStreamEnd, and nothing in the class resets them. Frames
 * are expected one by one through onFrame, then a single onStreamEnd when the connection closes.
 * onResponseBody reads none of that state, and usageOf is shared by both paths.
 */
package com.callerix.gravitywell.core.llm.openai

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
 * OpenAI Chat Completions 协议 adapter。
 *
 * 与 Anthropic 的几处差异闭在这里：
 * - 鉴权是 `Authorization: Bearer`；
 * - 没有单独的 stop 事件——我们攒住 `finish_reason`，到 `[DONE]`（或裸流关闭）时才发
 *   [LlmStreamEvent.Completed]；
 * - usage 取帧顶层的 `usage`，缓存命中在 `prompt_cache_hit_tokens`（或
 *   `prompt_tokens_details.cached_tokens`）；
 * - 没有 `thinking` 块——[LlmStreamEvent.ThinkingDelta] 恒不产生；
 * - 报错可能出现在流内帧里（`{"error": ...}`），转成 [ProtocolOutcome.Failed]。
 */
class OpenAiProtocol : ProtocolAdapter {

    /**
     * Header names are written in lower case.
     */
    override fun headers(apiKey: String): Map<String, String> = buildMap {
        put("content-type", "application/json")
        put("authorization", "Bearer $apiKey")
    }

    /**
     * includeStreamUsage is passed to OpenAiWire as its includeUsage flag.
     */
    override fun body(request: LlmRequest, caps: ModelCapabilities, includeStreamUsage: Boolean): String =
        OpenAiWire.build(request, caps, includeStreamUsage).toString()

    // ── SSE 帧 ────────────────────────────────────────────────────

    private var started = false
    /**
     * Stays null until a finish_reason arrives, so a `[DONE]` that comes first yields
     * Completed(null).
     */
    private var stopReason: String? = null
    /**
     * Both the `[DONE]` branch and onStreamEnd set this flag; only onStreamEnd checks it.
     */
    private var terminalEmitted = false

    // 见到 `finish_reason` 即记下；流没有 `[DONE]` 就关闭时由 [onStreamEnd] 补发 Completed，
    // 已发过则被 [terminalEmitted] 压住。
    private var terminated = false

    override fun onFrame(frame: SseFrame): ProtocolOutcome {
        val payload = frame.data.trim()
        // The comparison runs on the trimmed payload, so whitespace around `[DONE]` still matches;
        // the check comes before JSON parsing because the sentinel is not JSON.
        if (payload == DONE_SENTINEL) {
            terminalEmitted = true
            return ProtocolOutcome.Events(listOf(LlmStreamEvent.Completed(stopReason)))
        }
        if (payload.isEmpty()) return ProtocolOutcome.Events(emptyList())

        // Text that does not parse, or parses to something other than an object, returns no
        // events.
        val data = runCatching { llmJson.parseToJsonElement(payload).asObj() }.getOrNull()
            ?: return ProtocolOutcome.Events(emptyList()) // 解析不了的保活帧跳过，不升级成错误
        data.field("error")?.let { errEl ->
            val msg = errEl.asObj().field("message")?.asStr() ?: errEl.asStr() ?: "服务端在流中报错"
            return ProtocolOutcome.Failed(LlmError.Protocol(msg))
        }

        val out = mutableListOf<LlmStreamEvent>()
        // Only the first frame that carries `model` produces Started; the model in later frames is
        // ignored.
        data.field("model")?.asStr()?.let {
            if (!started) { started = true; out += LlmStreamEvent.Started(it) }
        }
        // Within one frame, Usage is placed ahead of any TextDelta.
        usageOf(data.field("usage"))?.let { out += it }
        // Only the first choice is read; `delta` is the streaming shape, and `message` is tried
        // when `delta` is absent.
        data.field("choices").asArr()?.firstOrNull().asObj()?.let { choice ->
            val delta = choice.field("delta").asObj() ?: choice.field("message").asObj()
            (delta.field("content")?.asStr()).orEmpty().takeIf { it.isNotEmpty() }?.let {
                out += LlmStreamEvent.TextDelta(it)
            }
            // A later finish_reason overwrites an earlier one, and only `terminated` records that
            // one was seen.
            choice.field("finish_reason")?.asStr()?.let { stopReason = it; terminated = true }
        }
        return ProtocolOutcome.Events(out)
    }

    /**
     * After `[DONE]` this returns nothing; without `[DONE]` it emits Completed only if a
     * finish_reason was seen, and otherwise returns no events.
     */
    override fun onStreamEnd(): ProtocolOutcome =
        if (terminalEmitted) ProtocolOutcome.Events(emptyList())
        else if (terminated) {
            terminalEmitted = true
            ProtocolOutcome.Events(listOf(LlmStreamEvent.Completed(stopReason)))
        } else ProtocolOutcome.Events(emptyList())

    // ── 非流式兜底 ────────────────────────────────────────────────

    override fun onResponseBody(json: JsonObject): ProtocolOutcome {
        // A missing, empty or non-object first choice is reported as a protocol failure.
        val choice = json.field("choices").asArr()?.firstOrNull().asObj()
            ?: return ProtocolOutcome.Failed(LlmError.Protocol("响应里没有 choices"))
        val content = (choice.field("message").asObj().field("content")?.asStr()).orEmpty()
        val stop = choice.field("finish_reason")?.asStr()
        val out = mutableListOf<LlmStreamEvent>()
        // Events come out in the order text, usage, Completed; Completed is always added, even
        // when finish_reason is null.
        if (content.isNotEmpty()) out += LlmStreamEvent.TextDelta(content)
        usageOf(json.field("usage"))?.let { out += it }
        out += LlmStreamEvent.Completed(stop)
        return ProtocolOutcome.Events(out)
    }

    /** `usage` 对象 → 记账事件；全空（或不出现）返回 null。缓存命中两种写法都认。 */
    private fun usageOf(el: JsonElement?): LlmStreamEvent.Usage? {
        // Example: {"prompt_tokens":10} gives Usage(10, null, null, null); the fourth argument is
        // always null here.
        val usage = el.asObj() ?: return null
        val input = usage.field("prompt_tokens")?.asInt()
        val output = usage.field("completion_tokens")?.asInt()
        // A top-level prompt_cache_hit_tokens wins; the nested cached_tokens is read only when it
        // is absent.
        val read = usage.field("prompt_cache_hit_tokens")?.asInt()
            ?: usage.field("prompt_tokens_details").asObj().field("cached_tokens")?.asInt()
        // A null or empty usage object yields no Usage event.
        return if (input == null && output == null && read == null) null
        else LlmStreamEvent.Usage(input, output, read, null)
    }

    private companion object {
        const val DONE_SENTINEL = "[DONE]"
    }
}
