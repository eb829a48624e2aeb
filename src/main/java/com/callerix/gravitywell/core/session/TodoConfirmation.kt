package com.callerix.gravitywell.core.session

import com.callerix.gravitywell.core.markdown.TodoAnalysis
import com.callerix.gravitywell.core.markdown.TodoPlacement

/**
 * todo 的放置确认：推荐目标排在首位并标（推荐），其余放置选项依次列出。
 */
object TodoConfirmation {
    const val ID = "todo-placement"

    fun of(analysis: TodoAnalysis): Confirmation {
        val recommended = analysis.placement
        // For example, with entries A, B and C and B recommended, the options come out as B（推荐）,
        // A, C.
        val ordered = buildList {
            add(recommended)
            TodoPlacement.entries.forEach { if (it != recommended) add(it) }
        }
        return Confirmation(
            id = ID,
            prompt = "「${analysis.todo}」该放到哪里？",
            options = ordered.map { p ->
                Confirmation.Option(
                    key = p.key,
                    label = if (p == recommended) "${p.label}（推荐）" else p.label,
                )
            },
        )
    }
}
