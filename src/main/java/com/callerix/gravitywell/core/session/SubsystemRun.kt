/*
 * Implementors supply id and start. By default, respond forwards to start, there is never a
 * pending confirmation, and confirm yields no events.
 */
package com.callerix.gravitywell.core.session

import com.callerix.gravitywell.core.skill.SubsystemId
import kotlinx.coroutines.flow.Flow

/**
 * 子系统会话运行态。
 * [start] 返回该子系统的事件流。
 */
interface SubsystemRun {
    val id: SubsystemId

    /** 普通轮：返回该子系统的事件流。 */
    fun respond(input: UserInput): Flow<RunEvent> = start(input)

    /** 当前悬而未决的追问（无=null）。 */
    fun pendingConfirmation(): Confirmation? = null

    /** 回答当前悬挂的确认；默认不产生事件。 */
    suspend fun confirm(answer: Confirmation.Answer): List<RunEvent> = emptyList()

    /** 启动一轮，返回事件流。 */
    fun start(input: UserInput): Flow<RunEvent>
}
