package com.callerix.gravitywell.core.session

/** Everything a resume needs to restore, as data. */
data class ExplorationResume(
    /** Turns so far. */
    val turns: Int,
    val startedOn: String?,
    /** The conversation so far. */
    val messages: List<SessionMessage>,
)
