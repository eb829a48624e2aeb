/*
 * Display data for a milestone: name, status and tasks are always present, while period and
 * standard may be null.
 */
package com.callerix.gravitywell.feature.well

import com.callerix.gravitywell.core.domain.well.MilestoneStatus

data class MilestoneUi(
    val name: String,
    val status: MilestoneStatus,
    val period: String?,
    val standard: String?,
    val tasks: List<String>,
)
