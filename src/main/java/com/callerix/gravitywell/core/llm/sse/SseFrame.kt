package com.callerix.gravitywell.core.llm.sse

/**
 * A single parsed Server-Sent Events frame.
 *
 * [data] is one opaque string (multiple `data` lines joined with `\n`). [event] is the raw SSE
 * `event:` field when the server sent one, otherwise `null`.
 *
 * [id] is the spec's `id:` field: `null` until some frame carries one, then the most recent such id.
 */
data class SseFrame(
    val event: String?,
    val data: String,
    val id: String?,
)
