/*
 * Pairs a path string with a summary string; data-class equality compares both.
 */
package com.callerix.gravitywell.feature.intervention

data class InterventionReceipt(
    val path: String,
    val summary: String,
)
