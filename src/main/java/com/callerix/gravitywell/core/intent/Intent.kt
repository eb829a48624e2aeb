package com.callerix.gravitywell.core.intent

import com.callerix.gravitywell.core.skill.SubsystemId

/**
 * 母体语义意图，路由结果
 */
sealed interface Intent {
    data class Open(val subsystem: SubsystemId) : Intent
    data object Home : Intent
    data object Initialize : Intent
    data object Quit : Intent
    /** 干预指令 */
    data class Intervention(val mode: String) : Intent
    data class AddTodo(val content: String) : Intent
}
