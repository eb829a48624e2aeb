/*
 * Turns an endpoint config, API key and request into protocol-neutral events by picking a protocol
 * adapter, sending through the transport and unwrapping the adapter's outcomes. Both stream and
 * complete call resolve first, then loop so that a BadRequest on a request carrying a JSON schema
 * is retried once with the schema removed. Output-limit and refusal stop reasons become thrown
 * errors instead of being passed on as normal completions. listModels shares resolve and the same
 * HTTP and network error mapping, and the transport is the client's only field.
 */
package com.callerix.gravitywell.core.llm

import com.callerix.gravitywell.core.llm.anthropic.AnthropicProtocol
import com.callerix.gravitywell.core.llm.openai.OpenAiProtocol
import com.callerix.gravitywell.core.settings.EndpointConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transform
import kotlinx.serialization.json.JsonObject

/**
 * The client: config + key in, neutral event stream out. It owns the single silent
 * schema fallback, stop-reason enforcement and error mapping.
 *
 * The caller passes the current [EndpointConfig] and key with every call; nothing is cached
 * between calls.
 */
class LlmClient(private val transport: HttpTransport = LlmTransport()) {

    /**
     * Stream a completion. Emits [LlmStreamEvent]s; a failure surfaces as a thrown [LlmError].
     *
     * A request carrying a JSON schema that is rejected as a bad request may be retried exactly
     * once without the schema, but only while no text has been received yet.
     */
    fun stream(config: EndpointConfig, apiKey: String, request: LlmRequest): Flow<LlmStreamEvent> = flow {
        // resolve throws NotConfigured before any network call if the endpoint is invalid or the
        // key or model name is blank.
        val ctx = resolve(config, apiKey)
        // The clamped token limit is only used as the "wanted" figure reported in an OutputLimit
        // error.
        val wanted = ctx.caps.clampMaxTokens(request.maxTokens)

        var current = request
        // Declared outside the loop so the flag survives continue and the fallback happens at most
        // once per call.
        var tried400Fallback = false

        while (true) {
            // These are reset on each attempt, so a retry starts with fresh counts and flags.
            var completed = false
            var outputLimit = false
            var refusal: String? = null
            var charsSoFar = 0

            try {
                val chunks = transport.stream(
                    url = ctx.endpoint.chatUrl,
                    headers = ctx.adapter.headers(apiKey),
                    jsonBody = ctx.adapter.body(current, ctx.caps),
                )
                // HTTP and transport failures are thrown inside transform, so they reach the catch
                // below like any other LlmError; Eof gives the adapter a last chance to produce
                // events through onStreamEnd.
                chunks.transform { chunk ->
                    when (chunk) {
                        is StreamChunk.Frame -> for (ev in eventsOf(ctx.adapter.onFrame(chunk.frame))) emit(ev)
                        is StreamChunk.HttpFailure -> throw LlmErrors.fromHttp(
                            chunk.status, chunk.body, ctx.endpoint.base, current.model, ctx.endpoint.modelsUrl,
                        )
                        is StreamChunk.TransportFailure -> throw chunk.cause.toNetworkError(ctx.endpoint.base)
                        is StreamChunk.Eof -> for (ev in eventsOf(ctx.adapter.onStreamEnd())) emit(ev)
                    }
                }.collect { ev ->
                    when (ev) {
                        is LlmStreamEvent.Completed -> {
                            // Any Completed event marks the attempt as finished, even when it is
                            // withheld below.
                            completed = true
                            // Output-limit and refusal completions are recorded, not emitted, so
                            // the collector never sees a normal completion before the error thrown
                            // after the stream ends.
                            when {
                                StopReasons.isOutputLimit(ev.stopReason) -> outputLimit = true
                                StopReasons.isRefusal(ev.stopReason) -> refusal = ev.stopReason
                                else -> emit(ev)
                            }
                        }
                        is LlmStreamEvent.TextDelta -> {
                            // The running character count gates the fallback and is reported in
                            // OutputLimit and Truncated errors.
                            charsSoFar += ev.text.length
                            emit(ev)
                        }
                        else -> emit(ev)
                    }
                }
            } catch (e: LlmError.BadRequest) {
                // The retry is allowed only if no text was received yet. For example, a schema
                // request that fails with 400 before any TextDelta is retried without the schema,
                // while a failure after 12 characters is rethrown.
                if (current.jsonSchema != null && !tried400Fallback && charsSoFar == 0) {
                    tried400Fallback = true
                    current = current.copy(jsonSchema = null)
                    // continue restarts the while loop, and the next attempt sends the request
                    // without a schema.
                    continue
                }
                throw e
            }

            // Output limit is checked before refusal, and a stream that ended without any
            // Completed event becomes Truncated.
            if (outputLimit) throw LlmError.OutputLimit(wanted, charsSoFar)
            refusal?.let { throw LlmError.Refused(it) }
            if (!completed) throw LlmError.Truncated(charsSoFar)
            // Leaves the loop after an attempt that completed normally.
            return@flow
        }
    }

    /**
     * Non-streaming completion, returned as the event list it parsed to. Stop reasons are
     * enforced the same way as in [stream].
     */
    suspend fun complete(config: EndpointConfig, apiKey: String, request: LlmRequest): List<LlmStreamEvent> {
        val ctx = resolve(config, apiKey)
        val wanted = ctx.caps.clampMaxTokens(request.maxTokens)
        var current = request
        var tried400Fallback = false
        while (true) {
            try {
                val events = postOnce(ctx, apiKey, current)
                checkStopReason(events, wanted)
                return events
            } catch (e: LlmError.BadRequest) {
                // Unlike stream, there is no character check, because nothing is emitted before
                // the whole response is parsed.
                if (current.jsonSchema != null && !tried400Fallback) {
                    tried400Fallback = true
                    current = current.copy(jsonSchema = null)
                    continue
                }
                throw e
            }
        }
    }

    /**
     * Forces stream = false and asks the adapter not to include stream usage, whatever the
     * caller's request says.
     */
    private suspend fun postOnce(ctx: Resolved, apiKey: String, request: LlmRequest): List<LlmStreamEvent> {
        return when (val r = transport.post(ctx.endpoint.chatUrl, ctx.adapter.headers(apiKey),
            ctx.adapter.body(request.copy(stream = false), ctx.caps, includeStreamUsage = false))) {
            is HttpResult.Ok -> eventsOf(ctx.adapter.onResponseBody(parseObject(r.body, ctx.endpoint.base)))
            is HttpResult.Failure -> throw LlmErrors.fromHttp(
                r.status, r.body, ctx.endpoint.base, request.model, ctx.endpoint.modelsUrl,
            )
            is HttpResult.TransportFailure -> throw r.cause.toNetworkError(ctx.endpoint.base)
        }
    }

    private fun checkStopReason(events: List<LlmStreamEvent>, wanted: Int) {
        // If there is no Completed event, the events are returned unchecked, whereas stream throws
        // Truncated in that case.
        val completed = events.filterIsInstance<LlmStreamEvent.Completed>().lastOrNull() ?: return
        when {
            StopReasons.isOutputLimit(completed.stopReason) ->
                throw LlmError.OutputLimit(wanted, events.filterIsInstance<LlmStreamEvent.TextDelta>().sumOf { it.text.length })
            // A null stop reason that still counts as a refusal is reported as the literal
            // "refusal".
            StopReasons.isRefusal(completed.stopReason) -> throw LlmError.Refused(completed.stopReason ?: "refusal")
        }
    }

    /** GET the endpoint's models URL. Surfaces failures with endpoint + model context attached. */
    suspend fun listModels(config: EndpointConfig, apiKey: String): List<String> {
        val ctx = resolve(config, apiKey)
        return when (val r = transport.get(ctx.endpoint.modelsUrl, ctx.adapter.headers(apiKey))) {
            is HttpResult.Ok -> LlmErrors.extractModelIds(r.body)
            is HttpResult.Failure -> throw LlmErrors.fromHttp(
                r.status, r.body, ctx.endpoint.base, config.model, ctx.endpoint.modelsUrl,
            )
            is HttpResult.TransportFailure -> throw r.cause.toNetworkError(ctx.endpoint.base)
        }
    }

    /**
     * Groups the validated endpoint, the chosen adapter and the model capabilities for one call.
     */
    private class Resolved(val endpoint: EndpointNormalization.Valid, val adapter: ProtocolAdapter, val caps: ModelCapabilities)

    private fun resolve(config: EndpointConfig, apiKey: String): Resolved {
        val endpoint = when (val n = config.normalization) {
            is EndpointNormalization.Valid -> n
            is EndpointNormalization.Invalid -> throw LlmError.NotConfigured(n.message)
        }
        /**
         * These NotConfigured messages are user-facing text shown as is.
         */
        if (apiKey.isBlank()) throw LlmError.NotConfigured("还没有填 API Key。到设置页填上再试。")
        if (config.model.isBlank()) throw LlmError.NotConfigured("还没有填模型名。")
        /**
         * A new adapter is built on every call, so no protocol state carries over between calls.
         */
        val adapter = when (config.protocol) {
            LlmProtocol.OPENAI_COMPAT -> OpenAiProtocol()
            LlmProtocol.ANTHROPIC -> AnthropicProtocol()
        }
        return Resolved(endpoint, adapter, config.capabilities)
    }

    /** Unwraps a protocol outcome, throwing the error it carries when it failed. */
    private fun eventsOf(outcome: ProtocolOutcome): List<LlmStreamEvent> = when (outcome) {
        is ProtocolOutcome.Failed -> throw outcome.error
        is ProtocolOutcome.Events -> outcome.events
    }

    private fun parseObject(body: String, baseUrl: String): JsonObject {
        // A parse failure and JSON that is not an object both become null, which yields a Protocol
        // error quoting the endpoint and the first 200 characters of the body.
        val obj: JsonObject? = runCatching { llmJson.parseToJsonElement(body).asObj() }.getOrNull()
        return obj ?: throw LlmError.Protocol("返回的不是 JSON（端点：$baseUrl）：${body.take(200)}")
    }
}
