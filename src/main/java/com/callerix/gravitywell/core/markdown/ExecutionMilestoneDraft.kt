/*
 * Pairs a milestone name with its status; neither may be null.
 */
package com.callerix.gravitywell.core.markdown

import com.callerix.gravitywell.core.domain.well.MilestoneStatus

data class ExecutionMilestoneDraft(val name: String, val status: MilestoneStatus)
