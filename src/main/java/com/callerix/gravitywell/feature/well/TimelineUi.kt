/*
 * Carries one timeline entry as plain date and event strings plus a TimelineStatus.
 */
package com.callerix.gravitywell.feature.well

import com.callerix.gravitywell.core.domain.well.TimelineStatus

data class TimelineUi(
    val date: String,
    val event: String,
    val status: TimelineStatus,
)
