/*
 * Trims and lowercases a stop-reason string, then tests whether it is in a fixed output-limit set
 * or a fixed refusal set.
 */
package com.callerix.gravitywell.core.llm

/** Classifies raw stop-reason strings by meaning. */
object StopReasons {
    private val OUTPUT_LIMIT = setOf("max_tokens", "length")
    private val REFUSAL = setOf("refusal", "content_filter")

    /**
     * Null input gives false, while " Length " counts as an output limit.
     */
    fun isOutputLimit(raw: String?): Boolean = raw?.trim()?.lowercase() in OUTPUT_LIMIT

    fun isRefusal(raw: String?): Boolean = raw?.trim()?.lowercase() in REFUSAL
}
