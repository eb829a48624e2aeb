/*
 * Serializable value pairing a name with its detail text, both required.
 */
package com.callerix.gravitywell.core.markdown

import kotlinx.serialization.Serializable

@Serializable
data class DriftNote(
    val name: String,
    val detail: String,
)
