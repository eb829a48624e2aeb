/*
 * Immutable failure value; rawSavedAt may be null and canRetry defaults to true.
 */
package com.callerix.gravitywell.feature.exploration

data class ExplorationFailure(
    val message: String,
    val rawSavedAt: String? = null,
    val canRetry: Boolean = true,
)
