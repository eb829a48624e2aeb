/*
 * Pairs a path with a summary, and ExecutionUiState keeps a list of these as receipts.
 */
package com.callerix.gravitywell.feature.execution

data class ExecutionReceipt(
    val path: String,
    val summary: String,
)
