package com.callerix.gravitywell.core.domain.well

/** 进度百分比视觉级别。 */
enum class ProgressLevel { NORMAL, WARNING, DANGER }
