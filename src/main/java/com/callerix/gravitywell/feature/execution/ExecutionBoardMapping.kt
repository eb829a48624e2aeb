/*
 * Maps a parsed NavDocument onto the WellBoardUiState used by the well board. Milestones are
 * paired by position with period labels built from totalWeeks. Focus text is parsed into tagged
 * focus items, and blank sentry or committee text becomes null.
 */
package com.callerix.gravitywell.feature.execution

import com.callerix.gravitywell.core.domain.well.MilestoneTemplate
import com.callerix.gravitywell.core.markdown.ExecutionParsers
import com.callerix.gravitywell.core.markdown.NavDocument
import com.callerix.gravitywell.feature.well.BackgroundUi
import com.callerix.gravitywell.feature.well.CommitteeUi
import com.callerix.gravitywell.feature.well.FocusUi
import com.callerix.gravitywell.feature.well.MilestoneUi
import com.callerix.gravitywell.feature.well.WellBoardUiState
import com.callerix.gravitywell.feature.well.wellBoardUiState

fun NavDocument.toWellBoardUiState(): WellBoardUiState {
    // Labels are matched by list position, not by m.index, and getOrNull gives a null label when
    // there are fewer labels than milestones, e.g. a third milestone with only two labels.
    val labels = MilestoneTemplate.periodLabels(totalWeeks)
    // Fields with no source in this document get null or empty lists. updatedAt uses the last
    // update as "time · trigger", or generatedAt when there are no updates.
    return wellBoardUiState(
        phaseName = phaseName,
        baseline = baseline,
        background = BackgroundUi(null, null, null, null),
        totalWeeks = totalWeeks,
        spentWeeks = spentWeeks,
        remainingWeeks = remainingWeeks,
        deadline = deadline,
        energyStatus = null,
        milestones = milestones.mapIndexed { i, m ->
            MilestoneUi("M${m.index}: ${m.name}", m.status, labels.getOrNull(i), null, emptyList())
        },
        focuses = ExecutionParsers.parseFocusLines(focusText).map {
            // The tag kind is derived from the tag itself, so both always come from the same
            // parsed line.
            FocusUi(it.text, it.desc, it.tag, ExecutionParsers.tagKindOf(it.tag))
        },
        frozen = frozen,
        risks = emptyList(),
        rules = emptyList(),
        sentry = sentry.ifBlank { null },
        committee = CommitteeUi(committee.jobs, committee.munger).takeIf {
            // Committee becomes null only when both texts are blank; if one is non-blank, the
            // other is kept even when it is empty.
            committee.jobs.isNotBlank() || committee.munger.isNotBlank()
        },
        updatedAt = updates.lastOrNull()?.let { "${it.time} · ${it.trigger}" } ?: generatedAt,
    )
}
