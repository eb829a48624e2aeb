/*
 * Pairs a path with a summary as an immutable value with data-class equality.
 */
package com.callerix.gravitywell.feature.committee

data class CommitteeReceipt(
    val path: String,
    val summary: String,
)
