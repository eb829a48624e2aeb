package com.callerix.gravitywell.core.markdown

import kotlinx.serialization.Serializable

/**
 * 角色卡——评审委员会中一个角色的身份。
 */
@Serializable
data class CommitteeRole(
    val name: String,
    val personaKey: String? = null,
    val trusted: Boolean = false,
) {
    /** personaKey 对应的 persona；没有 key 或 key 未知时为 null。 */
    val persona: CommitteePersona?
        get() = personaKey?.let(CommitteePersona::ofKey)
}
