package com.callerix.gravitywell.core.session

import com.callerix.gravitywell.core.markdown.AppendOutcome
import com.callerix.gravitywell.core.markdown.ArtifactStore
import com.callerix.gravitywell.core.markdown.CommitteeAgenda
import com.callerix.gravitywell.core.markdown.IronRule
import com.callerix.gravitywell.core.markdown.MarkdownRenderer
import com.callerix.gravitywell.core.workspace.Workspace
import com.callerix.gravitywell.core.workspace.WorkspaceLayout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class CommitteeRun(
    private val artifacts: ArtifactStore,
    private val workspace: Workspace
) : SubsystemRun {

    private lateinit var current: CommitteeState
    private var pending: Confirmation? = null

    /** Iron-rule proposals awaiting user confirmation. */
    private var pendingIronChange: String? = null
    private var pendingIronRules: List<IronRule>? = null

    /**
     * The steps run in this order: check preconditions, write the minutes, append profile entries,
     * raise the iron-rule confirmation, then persist.
     */
    private fun finalizeFlow(): Flow<RunEvent> = flow {
        val date = current.date
        if (date == null) { emit(RunEvent.Failed("会议还没开始，没有可保存的纪要")); return@flow }
        val roster = current.roster
        if (roster == null) { emit(RunEvent.Failed("阵容丢了，没有可保存的纪要")); return@flow }

        // Every agenda topic must be deliberated first.
        if (current.topics.size < CommitteeAgenda.topics.size) {
            emit(RunEvent.Failed("还有议题没跑完，纪要没有保存。", kind = FailureKind.PRECONDITION))
            return@flow
        }

        // Topic index 4 carries the final decision and the sync results. If it is absent, these
        // are null and the matching loops do nothing.
        val finalDecision = current.topics.firstOrNull { it.index == 4 }?.finalDecision
        val md = MarkdownRenderer.committeeMeeting(
            number = current.number,
            date = date,
            participants = roster.roles(),
            topics = current.topics,
            finalDecision = finalDecision
        )
        val meetingPath = WorkspaceLayout.meeting(date, current.number)
        val write = artifacts.writeCommitteeMeeting(date, current.number, md)
        when (write) {
            AppendOutcome.Written ->
                emit(RunEvent.ArtifactWritten(meetingPath, "会议纪要已保存"))
            // A duplicate emits no event but still continues to the profile entries and
            // completion.
            AppendOutcome.SkippedDuplicate -> { /* already written */ }
            is AppendOutcome.Failed -> {
                // The file may still hold the rendered minutes despite the failure.
                val onDisk = workspace.read(meetingPath)
                // On failure, the file still counts as saved if its content exactly matches the
                // rendered minutes. Otherwise the flow stops here, so no profile entries are
                // appended and the run is not marked finished.
                if (onDisk == md) {
                    emit(RunEvent.ArtifactWritten(meetingPath, "会议纪要已保存"))
                } else {
                    emit(RunEvent.Failed("会议纪要没写进去：${write.reason}"))
                    return@flow
                }
            }
        }
        // Committee drifts become 偏航模式 profile entries.
        current.topics.firstOrNull { it.index == 4 }?.sync?.drifts?.forEach { drift ->
            val entry = if (drift.detail.isBlank()) drift.name else "${drift.name}：${drift.detail}"
            // Only a Written outcome emits an event. Duplicate or failed appends are dropped and
            // do not stop the loop.
            when (artifacts.appendProfileEntry("偏航模式", "委员会发现", entry)) {
                is AppendOutcome.Written -> emit(RunEvent.ArtifactWritten("个人信息.md", "画像新增：偏航模式"))
                else -> Unit
            }
        }
        // Rule changes confirmed during the sync become 关键认知 profile entries.
        current.topics.firstOrNull { it.index == 4 }?.sync?.rules?.forEach { rule ->
            when (artifacts.appendProfileEntry("关键认知", "委员会决议", "规则变更：$rule")) {
                is AppendOutcome.Written -> emit(RunEvent.ArtifactWritten("个人信息.md", "画像新增：关键认知"))
                else -> Unit
            }
        }
        // Rule removals and additions agreed in 议题三 become 关键认知 entries.
        val rulesTopic = current.topics.firstOrNull { it.index == 3 }
        val changes = rulesTopic?.rules
        changes?.remove?.forEach { name ->
            when (artifacts.appendProfileEntry("关键认知", "委员会决议", "废除规则：$name")) {
                is AppendOutcome.Written -> emit(RunEvent.ArtifactWritten("个人信息.md", "画像新增：关键认知"))
                else -> Unit
            }
        }
        changes?.add?.forEach { name ->
            when (artifacts.appendProfileEntry("关键认知", "委员会决议", "新增规则：$name")) {
                is AppendOutcome.Written -> emit(RunEvent.ArtifactWritten("个人信息.md", "画像新增：关键认知"))
                else -> Unit
            }
        }
        // Iron-rule proposals from 议题三 wait for user confirmation.
        val irons = changes?.ironRules.orEmpty()
        if (irons.isNotEmpty()) {
            pendingIronRules = irons
            // A blank or missing reason falls back to the proposed rule names. For example, rules
            // A and B give "A；B".
            pendingIronChange = changes?.ironReason?.trim()
                ?.ifBlank { null }
                ?: irons.joinToString("；") { it.name }
            pending = Confirmation(
                id = "committee-iron-rules",
                question = "委员会建议更新铁律：$pendingIronChange。是否确认？",
                options = listOf(
                    Confirmation.Option("apply", "确认更新"),
                    Confirmation.Option("skip", "暂不更新")
                )
            )
            emit(RunEvent.NeedsConfirmation(pending!!))
        }
        // Finished is set and persisted even while an iron-rule confirmation is pending, so
        // Completed always follows NeedsConfirmation.
        current = current.copy(finished = true, decisions = md)
        persist()
        emit(RunEvent.Completed(md))
    }

}
