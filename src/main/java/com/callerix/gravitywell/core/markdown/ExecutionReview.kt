/*
 * Holds two required text fields together with a list of warning strings.
 */
package com.callerix.gravitywell.core.markdown

data class ExecutionReview(
    val jobs: String,
    val munger: String,
    val warnings: List<String>,
)
