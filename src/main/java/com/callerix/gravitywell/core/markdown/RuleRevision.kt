package com.callerix.gravitywell.core.markdown

import kotlinx.serialization.Serializable

/**
 * 规则修订。
 * remove / add: 要移除与新增的条目；
 * ironRules: 不可违逆规则；ironReason: 不可违逆规则变动的理由。
 */
@Serializable
data class RuleRevision(
    val remove: List<String> = emptyList(),
    val add: List<String> = emptyList(),
    val ironRules: List<IronRule> = emptyList(),
    val ironReason: String = "",
)
