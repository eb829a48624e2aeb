package com.callerix.gravitywell.core.session

import kotlinx.serialization.Serializable

/**
 * Session state. Two pieces:
 *
 *  - the message transcript (history)
 *  - the active-flow slot: the current phase of the flow,
 *    plus an opaque payload for that flow's data
 */
@Serializable
data class SessionState(
    val id: String,
    val subsystem: String,
    val messages: List<SessionMessage> = emptyList(),
    /**
     * The active flow's step and its payload; empty until a flow sets them.
     */
    val phase: String = "",
    val payload: String = "",
    val updatedAt: Long = 0L,
)
