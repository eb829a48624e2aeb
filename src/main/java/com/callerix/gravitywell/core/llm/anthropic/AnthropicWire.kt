/*
 * Turns an LlmRequest plus a model's capabilities into the JSON body for the Anthropic Messages
 * API. build resolves three things before writing anything: the effective effort, the schema that
 * may go on the wire, and the thinking plan. It then writes fields in a fixed order: model,
 * max_tokens, optional stream, system, thinking, output_config and messages. planThinking is
 * public and can be called on its own, but build feeds it the resolved effort rather than the raw
 * request value.
 */
package com.callerix.gravitywell.core.llm.anthropic

import com.callerix.gravitywell.core.llm.Effort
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
 * [LlmRequest] → Anthropic Messages API 请求体，按能力驱动：
 *
 * - 思考模式的取舍委托给 [planThinking]，决定 omit 还是写 disabled。
 * - `max_tokens` 一律经 [ModelCapabilities.clampMaxTokens] 钳到目录允许区间。
 * - `cache_control` 仅对 [SystemBlock.cacheBreakpoint] 为真且能力支持缓存的系统块添加。
 * - 结构化输出：`LlmRequest.jsonSchema` + `StructuredOutputSupport.JSON_SCHEMA` →
 *   `output_config.format`；不支持时 silently drop（由 prompt 兜底）。
 * - `output_config.effort`：经 [ModelCapabilities.resolveEffort] 折算后写入。
 *
 * 本对象无状态、纯函数——只负责把领域类型序列化成 [JsonObject]。
 */
object AnthropicWire {

    fun build(req: LlmRequest, caps: ModelCapabilities): JsonObject {
        // Effort is resolved once here and the same value serves both output_config and the
        // thinking decision, so the two can never disagree; a null req.effort skips resolveEffort
        // and stays null.
        val effort = req.effort?.let(caps::resolveEffort)
        // schema 仅在模型支持 JSON_SCHEMA 时写进 `output_config.format`，否则丢弃。
        val schemaOnWire = req.jsonSchema?.takeIf {
            caps.structuredOutput == StructuredOutputSupport.JSON_SCHEMA
        }
        val plan = planThinking(caps, req.think, effort)

        return buildJsonObject {
            put("model", req.model)
            // The request's maxTokens is always clamped through the capabilities first, and the
            // raw value never reaches the body.
            put("max_tokens", caps.clampMaxTokens(req.maxTokens))
            if (req.stream) put("stream", true)
            // An empty system list leaves out the `system` key entirely rather than sending an
            // empty array.
            if (req.system.isNotEmpty()) {
                putJsonArray("system") {
                    req.system.forEach { block ->
                        addJsonObject {
                            put("type", "text")
                            put("text", block.text)
                            // A block marked as a breakpoint on a model without prompt caching
                            // still goes out, as a plain text block with no cache_control.
                            if (block.cacheBreakpoint && caps.supportsPromptCaching) {
                                put("cache_control", buildJsonObject { put("type", "ephemeral") })
                            }
                        }
                    }
                }
            }
            // omit 不发该字段，让服务端按默认值；disabled 必须显式写 `{"type": wireType}`。
            when (plan) {
                is ThinkingPlan.Disabled -> putJsonObject("thinking") { put("type", plan.wireType) }
                // Omit writes nothing, so the body has no `thinking` key at all.
                ThinkingPlan.Omit -> Unit
            }
            // output_config is written only when it has at least one member, so an empty object is
            // never sent; for example, a null effort with a surviving schema yields only `format`.
            if (effort != null || schemaOnWire != null) {
                putJsonObject("output_config") {
                    effort?.let { put("effort", it.wire) }
                    schemaOnWire?.let { schema ->
                        putJsonObject("format") {
                            put("type", "json_schema")
                            put("schema", schema)
                        }
                    }
                }
            }
            putJsonArray("messages") {
                req.messages.forEach { m ->
                    addJsonObject {
                        // Any role other than USER is sent as "assistant".
                        put("role", if (m.role == LlmMessage.Role.USER) "user" else "assistant")
                        put("content", m.text)
                    }
                }
            }
        }
    }

    /**
     * 把 (能力、`req.think`、有效 effort) 折算成 wire 片段。
     *
     * 决策：
     * - `req.think = true`：不写 `thinking` 字段。
     * - 能力没有 disabled 写法（`disabledWireType()` 为 null）→ omit。
     * - `req.think = false` 且 [ThinkingPolicy.acceptsDisabledAt] 为真 → 写 `disabled`。
     * - `req.think = false` 且不接受 → **omit**。
     */
    fun planThinking(
        caps: ModelCapabilities,
        wantThinking: Boolean,
        effort: Effort?,
    ): ThinkingPlan {
        // Wanting thinking returns before the capabilities are checked at all.
        if (wantThinking) return ThinkingPlan.Omit
        // A null disabled wire type means the model has no way to turn thinking off, so nothing is
        // written.
        val wire = caps.thinking.disabledWireType() ?: return ThinkingPlan.Omit
        // effort 与默认 effort 都未知时按"接受"对待，直接写 disabled。
        val effective = effort ?: caps.defaultEffort ?: return ThinkingPlan.Disabled(wire)
        // Example: think=false, a non-null wire type, effort null and defaultEffort set; the
        // default effort goes into acceptsDisabledAt, and a false result gives Omit.
        return if (caps.thinking.acceptsDisabledAt(effective)) ThinkingPlan.Disabled(wire)
        else ThinkingPlan.Omit
    }
}
