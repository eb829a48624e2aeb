package com.callerix.gravitywell.feature.well

import com.callerix.gravitywell.core.domain.well.ProgressLevel
import com.callerix.gravitywell.core.domain.well.RemainingLevel

/**
 * 条屏的 UI 状态。
 */
data class WellBoardUiState(
    val phaseName: String,
    val baseline: String?,
    val background: BackgroundUi,
    val totalWeeks: Double,
    val spentWeeks: Double,
    val remainingWeeks: Double,
    val deadlineLine: String?,
    val progressFraction: Float,
    val progressLevel: ProgressLevel,
    val remainingLevel: RemainingLevel,
    val timeline: List<TimelineUi>,
    val milestones: List<MilestoneUi>,
    val focuses: List<FocusUi>,
    val frozen: List<String>,
    val risks: List<RiskUi>,
    val rules: List<RuleUi>,
    // 非空白时才显示
    val sentry: String?,
    val committee: CommitteeUi?,
    val updatedAt: String,
) {
    /**
     * Null, empty and whitespace-only sentry text all hide the sentry section.
     */
    val showSentry: Boolean get() = !sentry.isNullOrBlank()
    /**
     * A committee with both jobs and munger blank stays hidden. The smart cast on committee is
     * allowed because it is a val declared in this class.
     */
    val showCommittee: Boolean get() = committee != null &&
        (committee.jobs.isNotBlank() || committee.munger.isNotBlank())
}
