/*
 * Immutable failure record: message, optional raw saved-at string, and two flags.
 */
package com.callerix.gravitywell.feature.radar

data class RadarFailure(
    val message: String,
    val rawSavedAt: String? = null,
    val canRetry: Boolean = true,
    val needsExploration: Boolean = false,
)
