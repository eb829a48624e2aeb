package com.callerix.gravitywell.core.markdown

/**
 * One topic, paired with its [questions].
 */
data class CommitteeTopic(
    val index: Int,
    val title: String,
    val subHeader: String,
    val questions: List<TopicQuestion>,
)
