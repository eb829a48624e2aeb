/*
 * Holds a failure message, optional raw saved-at text, and a retry flag that defaults to true.
 */
package com.callerix.gravitywell.feature.intervention

data class InterventionFailure(
    val message: String,
    val rawSavedAt: String? = null,
    val canRetry: Boolean = true,
)
