package com.callerix.gravitywell.core.markdown

import java.time.LocalDate

/**
 * 干预记录的结构化视图。
 */
data class InterventionRecord(
    val mode: String,
    val date: LocalDate,
    val physicalAction: String,
    val coreQuestion: String,
    val positiveInertia: String
)
