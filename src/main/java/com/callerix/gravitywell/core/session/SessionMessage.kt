/*
 * Holds one transcript entry: a role string with its text.
 */
package com.callerix.gravitywell.core.session

import kotlinx.serialization.Serializable

/**
 * Required because SessionState, itself serializable, holds a list of these.
 */
@Serializable
data class SessionMessage(
    val role: String,
    val text: String,
)
