/*
 * Holds one topic's outcome as a kotlinx-serializable value; every field except index and title
 * defaults to empty or null, so decoding accepts input that omits them.
 */
package com.callerix.gravitywell.core.markdown

import kotlinx.serialization.Serializable

@Serializable
data class TopicResult(
    val index: Int,
    val title: String,
    val statements: List<CommitteeStatement> = emptyList(),
    val cross: List<CommitteeStatement> = emptyList(),
    val integration: String = "",
    val vote: VoteTally? = null,
    val rules: RuleRevision? = null,
    val finalDecision: String? = null,
    val sync: ProfileSync? = null,
    val warnings: List<String> = emptyList(),
)
