/*
 * Immutable UI state whose defaults are empty text, no receipts, no failure, and not running.
 */
package com.callerix.gravitywell.feature.radar

data class RadarUiState(
    val diary: String = "",
    val running: Boolean = false,
    val output: String = "",
    val receipts: List<RadarReceipt> = emptyList(),
    val failure: RadarFailure? = null,
    val finished: Boolean = false,
)
