/*
 * Immutable state of a committee meeting, with the date as a LocalDate and warnings that
 * CommitteeSnapshot does not hold.
 */
package com.callerix.gravitywell.core.session

import com.callerix.gravitywell.core.markdown.CommitteeRoster
import com.callerix.gravitywell.core.markdown.TopicResult
import java.time.LocalDate

/** 委员会会议状态。*/
data class CommitteeState(
    val roster: CommitteeRoster? = null,
    val date: LocalDate? = null,
    val number: Int = 1,
    val topics: List<TopicResult> = emptyList(),
    /** 下一个待处理选题。 */
    val nextIndex: Int = 1,
    val finished: Boolean = false,
    /** 定稿会议纪要。 */
    val meetingText: String? = null,
    val lastWarnings: List<String> = emptyList(),
) {
    /**
     * Started depends only on date being set; roster, topics and nextIndex play no part.
     */
    val started: Boolean get() = date != null
}
