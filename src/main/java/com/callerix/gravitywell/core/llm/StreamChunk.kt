package com.callerix.gravitywell.core.llm

import com.callerix.gravitywell.core.llm.sse.SseFrame
import java.io.IOException

/**
 * 一帧"原始字节层"的结果，跨协议复用。
 *
 * - [Frame]：一个完整 SSE 事件
 * - [Eof]：流结束；[Eof.truncated] 标记末尾是否不完整
 * - [TransportFailure]：连接层 IO 异常
 * - [HttpFailure]：拿到非 2xx 响应（状态码、响应体与 `Retry-After` 头）
 */
sealed interface StreamChunk {
    data class Frame(val frame: SseFrame) : StreamChunk
    data class Eof(val truncated: Boolean) : StreamChunk
    data class TransportFailure(val cause: IOException) : StreamChunk
    /**
     * Retry-After stays a string here. Null means the response carried no such header.
     */
    data class HttpFailure(val status: Int, val body: String, val retryAfterHeader: String?) : StreamChunk
}
