package com.callerix.gravitywell.core.markdown

import kotlinx.serialization.Serializable

/** 一票的取向；[label] 与投票行里的写法一致。 */
@Serializable
enum class VoteChoice(val label: String) {
    APPROVE("赞成"),
    REJECT("反对"),
    CONDITIONAL("有条件"),
}
