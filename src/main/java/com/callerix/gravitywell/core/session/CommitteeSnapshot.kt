package com.callerix.gravitywell.core.session

import com.callerix.gravitywell.core.markdown.CommitteeRoster
import com.callerix.gravitywell.core.markdown.TopicResult
import kotlinx.serialization.Serializable

/** 委员会会议快照。*/
@Serializable
data class CommitteeSnapshot(
    val roster: CommitteeRoster? = null,
    val date: String = "",
    val number: Int = 1,
    val topics: List<TopicResult> = emptyList(),
    val nextIndex: Int = 1,
    val finished: Boolean = false,
    val meetingText: String? = null,
)
