package com.callerix.gravitywell.core.domain.well

/**
 * 引力阱视觉级别 —— 领域层的 UI 无关等级。
 */
enum class RemainingLevel { RED, YELLOW, GREEN }
