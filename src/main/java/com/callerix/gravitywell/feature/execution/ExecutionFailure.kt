/*
 * Carries a failure message and an optional rawSavedAt, and by default it is retryable and does
 * not need exploration.
 */
package com.callerix.gravitywell.feature.execution

data class ExecutionFailure(
    val message: String,
    val rawSavedAt: String? = null,
    val canRetry: Boolean = true,
    /** 这次失败是否应该引用户去探索 */
    val needsExploration: Boolean = false,
)
