/*
 * Routes every model call for a slot through endpoint config and key fetched fresh from the
 * injected lambdas, then hands both to the client as either a stream or a one-shot completion.
 * Both paths check the address and key before the client is reached, so a misconfigured slot fails
 * with LlmError.NotConfigured.
 */
package com.callerix.gravitywell.core.session

import com.callerix.gravitywell.core.llm.EndpointNormalization
import com.callerix.gravitywell.core.llm.LlmClient
import com.callerix.gravitywell.core.llm.LlmError
import com.callerix.gravitywell.core.llm.LlmRequest
import com.callerix.gravitywell.core.llm.LlmStreamEvent
import com.callerix.gravitywell.core.prompt.PromptTier
import com.callerix.gravitywell.core.settings.EndpointConfig
import com.callerix.gravitywell.core.settings.EndpointSlot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * 把"模型调用"在一个地方做完：解析端点配置 → 取密钥 → 发请求。
 *
 * config/keyOf 经注入的 lambda 给出。每次调用现取，不做缓存。
 */
class ModelGateway(
    private val client: LlmClient,
    private val configOf: suspend (EndpointSlot) -> EndpointConfig,
    private val keyOf: suspend (EndpointSlot) -> String?,
) {

    /** 当前端点配置。 */
    suspend fun config(slot: EndpointSlot): EndpointConfig = configOf(slot)

    /** 当前端点的能力层级（锁定的层级优先，否则按上下文窗口缺省）。 */
    suspend fun tier(slot: EndpointSlot): PromptTier {
        val cfg = configOf(slot)
        // A locked tier overrides the context-window default.
        return cfg.lockedTier ?: PromptTier.forContextWindow(cfg.capabilities.contextWindow)
    }

    /**
     * The config fetch and key check run inside the flow builder, so they happen only on
     * collection, and NotConfigured is thrown to the collector.
     */
    fun stream(slot: EndpointSlot, request: LlmRequest): Flow<LlmStreamEvent> = flow {
        val endpoint = configOf(slot)
        emitAll(client.stream(endpoint, requireKey(slot, endpoint), request))
    }

    @Throws(LlmError::class)
    suspend fun complete(slot: EndpointSlot, request: LlmRequest): List<LlmStreamEvent> {
        val endpoint = configOf(slot)
        return client.complete(endpoint, requireKey(slot, endpoint), request)
    }

    /**
     * The address is checked before the key is fetched, so an invalid address is reported even
     * when the key is also missing.
     */
    private suspend fun requireKey(slot: EndpointSlot, endpoint: EndpointConfig): String {
        // 接口地址无效时也按未配置处理，提示用户去设置页检查。
        if (endpoint.normalization is EndpointNormalization.Invalid) {
            throw LlmError.NotConfigured("「${slot.label}」的接口地址没填好，到设置页检查一下。")
        }
        val key = keyOf(slot)
        // A key of only whitespace counts as missing.
        if (key.isNullOrBlank()) {
            throw LlmError.NotConfigured("还没有填「${slot.label}」的 API Key。到设置页填上再试。")
        }
        return key
    }
}
