/*
 * Carries a failure message with flags; by default, retry is allowed and neither need flag is set.
 */
package com.callerix.gravitywell.feature.committee

data class CommitteeFailure(
    val message: String,
    val rawSavedAt: String? = null,
    val canRetry: Boolean = true,
    val needsExploration: Boolean = false,
    val needsRoster: Boolean = false,
)
