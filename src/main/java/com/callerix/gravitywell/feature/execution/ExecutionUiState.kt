/*
 * Gathers everything the execution UI shows into one immutable value, so changes are made by
 * copying it with new fields. The defaults describe a fresh state: loading is true, every list,
 * text and optional field is empty or null, and the other flags are false.
 */
package com.callerix.gravitywell.feature.execution

import com.callerix.gravitywell.core.markdown.NavDocument
import com.callerix.gravitywell.core.markdown.TodoAnalysis
import com.callerix.gravitywell.core.session.Confirmation

data class ExecutionUiState(
    /** null 表示没有文档 */
    val board: NavDocument? = null,
    val importWarnings: List<String> = emptyList(),
    val loading: Boolean = true,
    val generating: Boolean = false,
    val exporting: Boolean = false,
    val notices: List<String> = emptyList(),
    val failure: ExecutionFailure? = null,
    val todoText: String = "",
    val analyzingTodo: Boolean = false,
    val analysis: TodoAnalysis? = null,
    val confirmation: Confirmation? = null,
    val receipts: List<ExecutionReceipt> = emptyList(),
) {
    /**
     * Computed from board on each read, so it cannot disagree with it.
     */
    val hasBoard: Boolean get() = board != null
}
