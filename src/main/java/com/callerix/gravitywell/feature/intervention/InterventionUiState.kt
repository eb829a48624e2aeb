/*
 * Defaults describe an idle, unfinished state with empty text, no receipts and no failure; copy()
 * derives changed states from it.
 */
package com.callerix.gravitywell.feature.intervention

data class InterventionUiState(
    val mode: String = "",
    val context: String = "",
    val running: Boolean = false,
    val output: String = "",
    val receipts: List<InterventionReceipt> = emptyList(),
    val failure: InterventionFailure? = null,
    val finished: Boolean = false,
)
