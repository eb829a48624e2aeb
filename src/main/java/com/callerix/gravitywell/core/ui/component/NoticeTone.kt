package com.callerix.gravitywell.core.ui.component

/** 通知条色调。 */
enum class NoticeTone { INFO, SUCCESS, WARNING, DANGER }
