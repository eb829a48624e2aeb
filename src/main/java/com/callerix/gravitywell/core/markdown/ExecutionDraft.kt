/*
 * Immutable value grouping a phase's name, goal type, dates, milestones, focuses, frozen strings,
 * sentry text and warnings.
 */
package com.callerix.gravitywell.core.markdown

import com.callerix.gravitywell.core.domain.well.GoalType
import java.time.LocalDate

data class ExecutionDraft(
    val phaseName: String,
    val goalType: GoalType,
    val phaseStart: LocalDate?,
    val deadline: LocalDate?,
    val milestones: List<ExecutionMilestoneDraft>,
    val focuses: List<ExecutionFocusDraft>,
    val frozen: List<String>,
    val sentry: String,
    val warnings: List<String>,
)
