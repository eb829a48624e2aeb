package com.callerix.gravitywell.core.markdown

import kotlinx.serialization.Serializable

/** A piece of committee text attributed to one [CommitteeRole]. */
@Serializable
data class CommitteeStatement(val role: CommitteeRole, val text: String)
