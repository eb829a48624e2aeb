package com.callerix.gravitywell.core.session

import com.callerix.gravitywell.core.llm.LlmStreamEvent

import kotlinx.coroutines.flow.FlowCollector

/** Drains the engine's stream for one refinement, accumulating its text deltas. */
internal class RefineCollector(private val buffer: StringBuilder) : FlowCollector<LlmStreamEvent> {
    /**
     * Only text deltas are kept; every other event is consumed and dropped, so draining still
     * completes.
     */
    override suspend fun emit(value: LlmStreamEvent) {
        if (value is LlmStreamEvent.TextDelta) buffer.append(value.text)
    }
}
