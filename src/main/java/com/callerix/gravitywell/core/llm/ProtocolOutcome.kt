package com.callerix.gravitywell.core.llm

/** What one fed frame meant, or proved fatal. */
sealed interface ProtocolOutcome {
    /** Zero or more semantic events. */
    data class Events(val events: List<LlmStreamEvent>) : ProtocolOutcome

    /** A protocol error. */
    data class Failed(val error: LlmError) : ProtocolOutcome
}
