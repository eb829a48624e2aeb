/*
 * Holds one milestone's index, name, status and weight as an immutable value.
 */
package com.callerix.gravitywell.core.markdown

import com.callerix.gravitywell.core.domain.well.MilestoneStatus

data class MilestoneDoc(
    val index: Int,
    val name: String,
    val status: MilestoneStatus,
    val weightPercent: Int,
)
