package com.callerix.gravitywell.core.markdown

import kotlinx.serialization.Serializable

/**
 * Drift notes and rules carried with a profile. Both lists default to empty.
 */
@Serializable
data class ProfileSync(
    val drifts: List<DriftNote> = emptyList(),
    val rules: List<String> = emptyList(),
)
