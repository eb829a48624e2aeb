package com.callerix.gravitywell.core.markdown

import kotlinx.serialization.Serializable

/**
 * 一条铁则：名称 + 定义（纯数据，可序列化）。
 */
@Serializable
data class IronRule(
    val name: String,
    val definition: String
)
