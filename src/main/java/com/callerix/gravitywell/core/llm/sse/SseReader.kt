package com.callerix.gravitywell.core.llm.sse

import okio.BufferedSource

/**
 * Incremental SSE line accumulator — the `text/event-stream` framing layer.
 *
 * One [SseFrame] is emitted per dispatched event (a blank line after a non-empty data buffer): frames
 * are NOT merged.
 *
 * Per spec: a colon-leading line is a comment (no buffer mutation); further colons inside the field
 * are literal; values lose ONE leading U+0020; multiple `data` lines join with `\n`; an event whose
 * buffer is empty is a silent reset; retry is ignored; id values containing U+0000 are ignored; a
 * leading U+FEFF is ignored once at stream start.
 *
 * Not thread-safe: callers must feed from one single-threaded context.
 */
class SseReader {
    private var eventType: String? = null
    /**
     * Never cleared by dispatch or finish, so a valid `id` carries into every later frame until
     * another one replaces it.
     */
    private var lastEventId: String? = null
    private val dataBuffer = StringBuilder()
    private var isFirstLine = true

    /**
     * Feeds one line WITHOUT its terminator (shape of `okio.BufferedSource.readUtf8Line()`). Returns a
     * completed frame when [rawLine] blank-dispatches a non-empty data buffer, otherwise null.
     */
    fun feedLine(rawLine: String): SseFrame? {
        // Drop the UTF-8 BOM that may prefix the very first line of a stream; once only.
        val line = if (isFirstLine) {
            isFirstLine = false
            // Only the first line is checked, and removePrefix strips at most one U+FEFF.
            rawLine.removePrefix(BOM)
        } else {
            rawLine
        }
        // Blank line: dispatch the accumulated frame (or reset silently).
        if (line.isEmpty()) return dispatch()
        // Comment line: ignored entirely, never a buffer mutation.
        if (line.startsWith(':')) return null

        // `field: value` — split on the FIRST colon only, so colons inside the value are literal.
        val colon = line.indexOf(':')
        // A line with no colon is a whole field name with an empty value, e.g. a bare `event` sets
        // the type to "".
        val field = if (colon < 0) line else line.substring(0, colon)
        // Remove a single optional leading space; no value when the line carries no colon at all.
        val value = if (colon < 0) {
            ""
        } else {
            // Example: `data:  a:b` yields " a:b"; one space is removed and the colon stays.
            line.substring(colon + 1).let { v -> if (v.startsWith(' ')) v.substring(1) else v }
        }

        // Field names match exactly and case-sensitively, so `Data` counts as unknown and is
        // dropped.
        when (field) {
            "id" -> if ('\u0000' !in value) lastEventId = value
            "data" -> {
                // The separator depends on buffer content, so `data` then `data: x` yields "x",
                // not "\nx".
                if (dataBuffer.isNotEmpty()) dataBuffer.append('\n')
                dataBuffer.append(value)
            }
            "event" -> eventType = value
            "retry" -> {} // reconnection time hint; ignored
            // Unknown field names are ignored per spec.
        }
        return null
    }

    /**
     * Reports whether a frame is pending WITHOUT dispatching it, then clears the data buffer and the
     * event type.
     */
    fun finish(): Boolean {
        // True means data arrived without a closing blank line; it is discarded here, while
        // lastEventId is kept.
        val hadPending = dataBuffer.isNotEmpty()
        dataBuffer.setLength(0)
        eventType = null
        return hadPending
    }

    /**
     * Emits the completed frame, or resets the event type silently when the buffer is empty.
     */
    private fun dispatch(): SseFrame? {
        // An `event` line alone never produces a frame.
        if (dataBuffer.isEmpty()) {
            eventType = null
            return null
        }
        // The id may come from an earlier frame.
        val frame = SseFrame(event = eventType, data = dataBuffer.toString(), id = lastEventId)
        dataBuffer.setLength(0)
        eventType = null
        return frame
    }

    private companion object {
        const val BOM = "\uFEFF"
    }
}

/**
 * Convenience adapter for line-based sources: drains this accumulator from a [BufferedSource] line
 * by line, invoking [onFrame] for every completed frame. Returns the [SseReader.finish]
 * dangling-data signal.
 */
suspend fun SseReader.consume(
    source: BufferedSource,
    onFrame: suspend (SseFrame) -> Unit,
): Boolean {
    while (true) {
        // readUtf8Line strips `\n` or `\r\n` and returns null only at end of source.
        val line = source.readUtf8Line() ?: break
        feedLine(line)?.let { onFrame(it) }
    }
    // A trailing event without a blank line is never delivered.
    return finish()
}
