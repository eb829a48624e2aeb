/*
 * Bundles a phase's week counts, milestones, focus text, lists and nested documents into one
 * immutable value.
 */
package com.callerix.gravitywell.core.markdown

data class NavDocument(
    val phaseName: String,
    val generatedAt: String,
    val baseline: String?,
    val totalWeeks: Double,
    val spentWeeks: Double,
    val remainingWeeks: Double,
    val deadline: String?,
    val milestones: List<MilestoneDoc>,
    val focusText: String,
    val frozen: List<String>,
    val sentry: String,
    val committee: CommitteeDoc,
    val updates: List<UpdateDoc>,
    val todoPool: List<String> = emptyList(),
)
