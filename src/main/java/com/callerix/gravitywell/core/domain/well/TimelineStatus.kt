package com.callerix.gravitywell.core.domain.well

import kotlinx.serialization.Serializable

/**
 * 战区时间线区间状态。
 *
 * - [DONE]：已完成
 * - [CURRENT]：当前周
 * - [PLANNED]：后续
 */
@Serializable
enum class TimelineStatus { DONE, CURRENT, PLANNED }
