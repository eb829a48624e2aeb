package com.callerix.gravitywell.core.session

import com.callerix.gravitywell.core.llm.LlmStreamEvent

import kotlinx.coroutines.flow.FlowCollector

/**
 * Drains the engine's stream for one plan, accumulating its non-empty text deltas and forwarding
 * each one up as a [RunEvent.Delta].
 */
internal class StartCollector(
    private val buffer: StringBuilder,
    private val collector: FlowCollector<RunEvent>,
) : FlowCollector<LlmStreamEvent> {
    override suspend fun emit(value: LlmStreamEvent) {
        // Empty deltas are skipped, so no blank RunEvent.Delta reaches the caller and the buffer
        // matches exactly what was forwarded.
        if (value is LlmStreamEvent.TextDelta && value.text.isNotEmpty()) {
            buffer.append(value.text)
            collector.emit(RunEvent.Delta(value.text))
        }
    }
}
