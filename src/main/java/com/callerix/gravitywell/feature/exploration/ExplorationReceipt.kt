/*
 * Immutable pair of path and summary strings, compared by value as a data class.
 */
package com.callerix.gravitywell.feature.exploration

data class ExplorationReceipt(
    val path: String,
    val summary: String,
)
