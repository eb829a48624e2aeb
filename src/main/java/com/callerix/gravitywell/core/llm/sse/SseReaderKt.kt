@file:JvmName("SseReaderKt")

package com.callerix.gravitywell.core.llm.sse

import okio.BufferedSource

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
