/*
 * Holds one subsystem's prompt character counts and derives a total and a rounded-up token
 * estimate.
 */
package com.callerix.gravitywell.core.prompt

import com.callerix.gravitywell.core.skill.SubsystemId
import kotlin.math.ceil

data class PromptBudgetRow(
    val subsystem: SubsystemId,
    val commonChars: Int,
    val personaChars: Int,
    val personaNames: List<String>,
) {
    val totalChars: Int get() = commonChars + personaChars

    /** 代理估算：按 chars_per_token = 1.5 向上取整。 */
    val estimatedTokens: Int get() = ceil(totalChars / CHARS_PER_TOKEN).toInt()

    companion object {
        // For example, 3001 total chars / 1.5 = 2000.67, which rounds up to 2001 tokens.
        const val CHARS_PER_TOKEN = 1.5
    }
}
