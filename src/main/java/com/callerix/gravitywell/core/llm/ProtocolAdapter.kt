package com.callerix.gravitywell.core.llm

import com.callerix.gravitywell.core.llm.sse.SseFrame
import kotlinx.serialization.json.JsonObject

/** Builds a protocol's request body and reassembles its streamed response. */
interface ProtocolAdapter {
    /** Headers for one request. */
    fun headers(apiKey: String): Map<String, String>

    /**
     * Serialise one request against the capabilities in [caps].
     *
     * [includeStreamUsage] asks for the stream-usage opt-in.
     */
    fun body(
        request: LlmRequest,
        caps: ModelCapabilities,
        includeStreamUsage: Boolean = true,
    ): String

    /** Consume one SSE frame and say what it means. */
    fun onFrame(frame: SseFrame): ProtocolOutcome

    /** End of stream. By default [ProtocolOutcome.Events] with nothing in it. */
    fun onStreamEnd(): ProtocolOutcome = ProtocolOutcome.Events(emptyList())

    /** A turn whose reply arrived whole instead of as SSE. */
    fun onResponseBody(json: JsonObject): ProtocolOutcome
}
