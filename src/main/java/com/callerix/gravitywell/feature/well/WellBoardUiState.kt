/*
 * Holds the display state for the well board, plus a builder that derives it from raw week counts.
 * The builder gets progress from spent and total weeks through WellVisuals. It maps the progress
 * and the remaining weeks to levels, and merges deadline and energy status into one line. Lists
 * and other sections pass through unchanged. The two computed flags decide whether the sentry and
 * committee sections show.
 */
package com.callerix.gravitywell.feature.well

import com.callerix.gravitywell.core.domain.well.ProgressLevel
import com.callerix.gravitywell.core.domain.well.RemainingLevel
import com.callerix.gravitywell.core.domain.well.WellVisuals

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
     * True only when sentry has a non-whitespace character, so null, "" and "  " all hide the
     * section.
     */
    val showSentry: Boolean get() = !sentry.isNullOrBlank()
    /**
     * The section shows if either text field is non-blank, so a committee whose fields are both
     * blank stays hidden.
     */
    val showCommittee: Boolean get() = committee != null &&
        (committee.jobs.isNotBlank() || committee.munger.isNotBlank())
}

/**
 * 由原始数值组装条屏 UI 状态；截止时间与能量状态合并为一行。
 */
fun wellBoardUiState(
    phaseName: String,
    baseline: String?,
    background: BackgroundUi,
    totalWeeks: Double,
    spentWeeks: Double,
    remainingWeeks: Double,
    deadline: String?,
    energyStatus: String?,
    timeline: List<TimelineUi> = emptyList(),
    milestones: List<MilestoneUi> = emptyList(),
    focuses: List<FocusUi> = emptyList(),
    frozen: List<String> = emptyList(),
    risks: List<RiskUi> = emptyList(),
    rules: List<RuleUi> = emptyList(),
    sentry: String? = null,
    committee: CommitteeUi? = null,
    updatedAt: String = "",
): WellBoardUiState {
    // The percent feeds only progressLevel, while progressFraction is computed separately from the
    // same two inputs.
    val pct = WellVisuals.progressPercent(spentWeeks, totalWeeks)
    // Blank parts drop out: deadline "Fri" with energy "low" gives "截止：Fri · low", "low" alone
    // gives "low", and both blank give null rather than an empty string.
    val deadlineLine = listOfNotNull(
        deadline?.takeIf { it.isNotBlank() }?.let { "截止：$it" },
        energyStatus?.takeIf { it.isNotBlank() },
    ).takeIf { it.isNotEmpty() }?.joinToString(" · ")

    // remainingWeeks is stored as given and is not recomputed from total minus spent.
    return WellBoardUiState(
        phaseName = phaseName,
        baseline = baseline,
        background = background,
        totalWeeks = totalWeeks,
        spentWeeks = spentWeeks,
        remainingWeeks = remainingWeeks,
        deadlineLine = deadlineLine,
        progressFraction = WellVisuals.progressFraction(spentWeeks, totalWeeks),
        progressLevel = WellVisuals.progressLevel(pct),
        remainingLevel = WellVisuals.remainingLevel(remainingWeeks),
        timeline = timeline,
        milestones = milestones,
        focuses = focuses,
        frozen = frozen,
        risks = risks,
        rules = rules,
        sentry = sentry,
        committee = committee,
        updatedAt = updatedAt,
    )
}
