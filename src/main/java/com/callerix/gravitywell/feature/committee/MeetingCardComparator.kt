package com.callerix.gravitywell.feature.committee

import com.callerix.gravitywell.core.markdown.TopicResult
import kotlin.comparisons.compareValues

/**
 * Orders results by ascending index, and equal indexes compare as ties.
 */
class MeetingCardComparator<T> : Comparator<TopicResult> {
    override fun compare(a: TopicResult, b: TopicResult): Int =
        compareValues(a.index, b.index)
}
