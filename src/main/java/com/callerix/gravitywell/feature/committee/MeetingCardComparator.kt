/*
 * Orders TopicResult values by ascending index; equal indexes compare as ties, so a stable sort
 * keeps their input order.
 */
package com.callerix.gravitywell.feature.committee

import com.callerix.gravitywell.core.markdown.TopicResult

class MeetingCardComparator : Comparator<TopicResult> {
    override fun compare(a: TopicResult, b: TopicResult): Int =
        compareValues(a.index, b.index)
}
