/*
 * Holds one conversation turn: its text and who wrote it.
 */
package com.callerix.gravitywell.core.llm

data class LlmMessage(val role: Role, val text: String) {
    enum class Role { USER, ASSISTANT }
}
