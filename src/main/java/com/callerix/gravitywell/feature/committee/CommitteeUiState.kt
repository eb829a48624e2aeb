package com.callerix.gravitywell.feature.committee

import com.callerix.gravitywell.core.markdown.CommitteePersona
import com.callerix.gravitywell.core.markdown.CommitteeRoster
import com.callerix.gravitywell.core.markdown.TopicResult
import com.callerix.gravitywell.core.session.Confirmation
import java.time.LocalDate

/**
 * State of one Committee meeting, covering the roster being edited and the meeting in progress.
 */
data class CommitteeUiState(
    val loading: Boolean = true,
    /** The saved roster, if any — `null` until one exists. */
    val roster: CommitteeRoster? = null,
    val savedRoster: Boolean = false,
    /** The roster is being edited. */
    val editingRoster: Boolean = true,
    // The editable roster fields.
    val first: CommitteePersona = CommitteePersona.JOBS,
    val second: CommitteePersona = CommitteePersona.MUNGER,
    val trustedName: String = "",
    val trustedMaterial: String = "",
    // The running meeting.
    val started: Boolean = false,
    val finished: Boolean = false,
    val number: Int = 1,
    val date: LocalDate? = null,
    /** The topic results completed so far. */
    val topics: List<TopicResult> = emptyList(),
    val nextIndex: Int = 1,
    val running: Boolean = false,
    /** The text currently being streamed. */
    val liveText: String = "",
    val warnings: List<String> = emptyList(),
    /** The assembled meeting text awaiting save; null otherwise. */
    val meetingText: String? = null,
    val receipts: List<CommitteeReceipt> = emptyList(),
    val notices: List<String> = emptyList(),
    val failure: CommitteeFailure? = null,
    val confirmation: Confirmation? = null,
) {
    /**
     * A meeting can start only from a saved roster, and only once.
     */
    val canStart: Boolean get() = savedRoster && !started && !running
    /**
     * nextIndex counts from 1, so topics 1 through TOPIC_COUNT may still be requested.
     */
    val canNext: Boolean get() = started && !running && !finished && nextIndex <= TOPIC_COUNT
    /**
     * needsSave and canNext split on nextIndex, so at most one holds: once nextIndex passes
     * TOPIC_COUNT (5 after the fourth topic), only saving remains, and never while a stream runs.
     */
    val needsSave: Boolean get() = started && !finished && nextIndex > TOPIC_COUNT && !running

    companion object {
        /** A Committee meeting has exactly four topics. */
        const val TOPIC_COUNT = 4
    }
}
