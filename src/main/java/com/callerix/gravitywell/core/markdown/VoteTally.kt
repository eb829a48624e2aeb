package com.callerix.gravitywell.core.markdown

import kotlinx.serialization.Serializable

/** 议题 3 的票型：角色名 → 票，保持角色顺序。 */
@Serializable
data class VoteTally(val votes: Map<String, VoteChoice>) {
    /** 一行摘要，写法同投票行：「乔布斯=赞成；芒格=反对；老王=有条件」。 */
    fun summary(): String = votes.entries.joinToString("；") { (name, choice) -> "$name=${choice.label}" }
}
