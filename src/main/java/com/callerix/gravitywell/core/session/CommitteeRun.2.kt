package com.callerix.gravitywell.core.session

import com.callerix.gravitywell.core.markdown.AppendOutcome
import com.callerix.gravitywell.core.markdown.ArtifactStore
import com.callerix.gravitywell.core.markdown.CommitteeAgenda
import com.callerix.gravitywell.core.markdown.IronRule
import java.time.Clock
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * 委员会子系统：按议题推进会议、重跑议题、确认铁律改写。
 */
class CommitteeRun(
    private val agent: (RoleSpec) -> Agent,
    private val artifacts: ArtifactStore,
    private val clock: Clock,
    private var current: CommitteeState,
    private val today: () -> LocalDate,
) : SubsystemRun {

    /** 在等用户拍板的确认。 */
    private var pending: Confirmation? = null

    /** 等确认后由 rewriteIronRules 全文重写的铁律。 */
    private var pendingIronRules: List<IronRule>? = null
    private var pendingIronChange: String? = null

    fun nextTopic(): Flow<RunEvent> = flow {
        if (!current.started) {
            emit(RunEvent.Failed("会议还没开始。先确认阵容。", kind = FailureKind.PRECONDITION))
            return@flow
        }
        val index = current.nextIndex
        // nextIndex is 1-based, so a value past the last topic (size + 1) means every topic has
        // run and the meeting is saved instead.
        if (index > CommitteeAgenda.topics.size) {
            emitAll(saveMeeting())
            return@flow
        }
        emitAll(runTopic(index))
    }

    fun saveMeeting(): Flow<RunEvent> {
        return finalizeFlow()
    }

    /**
     * 重跑最近跑完的那个议题；会议未开始、已结束或该议题还没有结果时报错。
     */
    fun retryTopic(): Flow<RunEvent> = flow {
        if (!current.started) {
            emit(RunEvent.Failed("会议还没开始，没有可重跑的议题。", kind = FailureKind.PRECONDITION))
            return@flow
        }
        if (current.finished) {
            emit(RunEvent.Failed("这场会议已经结束，纪要也已保存，不能再改议题。"))
            return@flow
        }
        // Retry targets the topic just finished: nextIndex 4 reruns topic 3. The floor of 1 sends
        // nextIndex 1 to topic 1, which the check below rejects.
        val index = (current.nextIndex - 1).coerceAtLeast(1)
        if (current.topics.none { it.index == index }) {
            emit(RunEvent.Failed("还没有跑完的议题可以重跑。", kind = FailureKind.PRECONDITION))
            return@flow
        }
        emitAll(runTopic(index))
    }

    override fun pendingConfirmation(): Confirmation? = pending

    override suspend fun confirm(answer: Confirmation.Answer): List<RunEvent> {
        val pending = this.pending ?: return emptyList()
        // An answer for another confirmation is ignored and leaves the pending state as it is.
        if (answer.id != pending.id) return emptyList()
        if (answer.optionKey == "skip") { this.pending = null; pendingIronRules = null; return emptyList() }

        val rules = pendingIronRules ?: return emptyList()
        // The date falls back from the established date, to the meeting date, to today by the
        // injected clock.
        val date = establishedOn() ?: current.date ?: LocalDate.now(clock)
        val change = pendingIronChange
        // 整册重写铁律。
        return when (val r = artifacts.rewriteIronRules(rules, date, LocalDate.now(clock))) {
            is AppendOutcome.Written -> {
                val events = mutableListOf<RunEvent>(
                    RunEvent.ArtifactWritten("铁律.md", "铁律已更新（${rules.size} 条）"),
                )
                // 铁律更新同时在画像里记一笔。
                val line = "铁律更新：${change}"
                // A failed profile entry does not undo or fail the rules already written.
                when (artifacts.appendProfileEntry("关键认知", "委员会决议", line)) {
                    is AppendOutcome.Written -> events.add(RunEvent.ArtifactWritten("个人信息.md", "画像新增：关键认知"))
                    else -> {}
                }
                // Only a written rewrite clears the pending state, so a duplicate or failure
                // leaves it open to confirm again.
                this.pending = null
                pendingIronRules = null
                events
            }
            is AppendOutcome.SkippedDuplicate -> emptyList()
            is AppendOutcome.Failed -> {
                listOf(RunEvent.Failed("铁律没写进去：${r.reason}"))
            }
        }
    }
}
