package com.callerix.gravitywell.core.markdown

/**
 * Result of an append operation.
 */
sealed interface AppendOutcome {
    /** Wrote a new entry. */
    data object Written : AppendOutcome
    /** Skipped because the same entry already existed. */
    data object SkippedDuplicate : AppendOutcome
    /** The append failed for [reason]. */
    data class Failed(val reason: String) : AppendOutcome
}
