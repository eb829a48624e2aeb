/*
 * Runs one intervention coaching session as a single Flow of RunEvents. It checks the mode label,
 * then builds a request from a workspace snapshot and a user prompt. It streams text deltas to the
 * caller while buffering them, and parses the full buffer into an intervention record. The record
 * is appended through ArtifactStore, and any new drift pattern is appended to the profile section.
 * A stream error, parse failure or write failure ends the flow with one Failed event instead of
 * Completed.
 */
package com.callerix.gravitywell.core.session

import com.callerix.gravitywell.core.llm.LlmError
import com.callerix.gravitywell.core.llm.LlmMessage
import com.callerix.gravitywell.core.llm.LlmRequest
import com.callerix.gravitywell.core.llm.LlmStreamEvent
import com.callerix.gravitywell.core.markdown.AppendOutcome
import com.callerix.gravitywell.core.markdown.ArtifactStore
import com.callerix.gravitywell.core.markdown.OutputParsers
import com.callerix.gravitywell.core.markdown.ParseResult
import com.callerix.gravitywell.core.prompt.PromptAssembler
import com.callerix.gravitywell.core.prompt.SnapshotBuilder
import com.callerix.gravitywell.core.skill.SubsystemId
import com.callerix.gravitywell.core.workspace.WorkspaceLayout
import java.time.Clock
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 干预教练。用户说「我陷进了什么状态」，模型按三步模板流式输出。
 *
 * 产出：一条干预记录（整块追加，走 [ArtifactStore]）；若出现**新**偏航模式，再另追一条
 * （见 [ArtifactStore.appendProfileEntry]）。
 */
class InterventionRun(
    private val gateway: ModelGateway,
    private val assembler: PromptAssembler,
    private val snapshots: SnapshotBuilder,
    private val artifacts: ArtifactStore,
    private val failedOutputs: FailedOutputStore,
    private val clock: Clock = Clock.systemDefaultZone(),
) : SubsystemRun {

    override val id = SubsystemId.INTERVENTION

    override fun start(input: UserInput): Flow<RunEvent> = flow {
        // 模式标签优先取 mode，没有时用用户本次输入。
        val modeLabel = (input.mode ?: input.text).trim()
        // A label that is blank after trimming stops the run here, before any gateway call is
        // made.
        if (modeLabel.isEmpty()) {
            emit(
                RunEvent.Failed(
                    message = "没听清你陷入了什么状态。可以说得具体一点，比如「我陷入了完美主义」。",
                ),
            )
            return@flow
        }

        val config = gateway.config(id.slot)
        // The snapshot covers the iron rules and profile files, with a predicate that matches text
        // containing the template placeholder.
        val snapshot = snapshots.build(SNAPSHOT_FILES) { it.contains(TEMPLATE_PLACEHOLDER) }
        val messages = listOf(
            snapshot,
            LlmMessage(
                role = LlmMessage.Role.USER,
                text = promptOf(modeLabel, input.text),
            ),
        )
        val request = LlmRequest(
            model = config.model,
            messages = messages,
            maxTokens = config.maxTokens,
            system = assembler.system(id, tier = gateway.tier(id.slot)),
        )

        // The buffer keeps the whole streamed text for parsing after the stream ends, and serves
        // as the partial text when a failure occurs.
        val buffer = StringBuilder()
        try {
            gateway.stream(id.slot, request).collect { event ->
                if (event is LlmStreamEvent.TextDelta && event.text.isNotEmpty()) {
                    buffer.append(event.text)
                    emit(RunEvent.Delta(event.text))
                }
            }
        } catch (error: LlmError) {
            // Only LlmError is caught here, and whatever text has streamed so far goes into the
            // failure event.
            emit(failure(error.message.orEmpty(), error, buffer.toString()))
            return@flow
        }

        val raw = buffer.toString().trim()
        // The date comes from the injected clock, so a fixed Clock makes the record's date
        // predictable.
        val today = LocalDate.now(clock)
        val intervention = when (val result = OutputParsers.parseIntervention(raw, modeLabel, today)) {
            is ParseResult.Failed -> {
                emit(failure("这次的输出格式不对：${result.reason}", null, raw))
                return@flow
            }
            is ParseResult.Ok -> result.value
        }

        // 整块追加干预记录。
        when (val outcome = artifacts.appendIntervention(intervention)) {
            is AppendOutcome.Failed -> {
                // 解析成功但写入失败：不算干预完成，带上原稿报错。
                emit(
                    RunEvent.Failed(
                        message = "干预记录没写进去：${outcome.reason}",
                        error = null,
                        partialText = raw,
                    ),
                )
                return@flow
            }
            // A duplicate still counts as success, so the flow goes on to the drift check and
            // Completed.
            AppendOutcome.SkippedDuplicate ->
                emit(RunEvent.ArtifactWritten(WorkspaceLayout.INTERVENTION_LOG, "这条已经存过了"))
            AppendOutcome.Written ->
                emit(RunEvent.ArtifactWritten(WorkspaceLayout.INTERVENTION_LOG, "已记入干预记录"))
        }

        // 出现**新**偏航模式 → 另追一条。
        intervention.newDrift?.let { drift ->
            val source = (drift.name + "：" + drift.detail).trimEnd('：')
            val profileOutcome = artifacts.appendProfileEntry(DRIFT_SECTION, "干预发现", source)
            // A profile append that fails or is skipped emits nothing and does not stop
            // completion.
            if (profileOutcome is AppendOutcome.Written) {
                emit(RunEvent.ArtifactWritten(WorkspaceLayout.PROFILE, "记下了一个新的偏航模式"))
            }
        }

        emit(RunEvent.Completed(text = raw))
    }

    /** 解析失败/流失败的统一失败事件：原稿非空时先存档。 */
    private suspend fun failure(message: String, error: LlmError?, raw: String): RunEvent.Failed =
        RunEvent.Failed(
            message = message,
            error = error,
            partialText = raw,
            rawSavedAt = raw
                .takeIf { it.isNotBlank() }
                ?.let { failedOutputs.save(it, "干预") },
        )

    /** 送模型的正文：模式标签、去掉前缀后的补充细节，以及输出格式要求。 */
    private fun promptOf(modeLabel: String, userText: String): String = buildString {
        append(modeLabel).append('\n')
        // With mode "完美主义" and text "我陷入了完美主义，改了三遍还不满意", the steps drop "我陷入了", then the label,
        // then the leading "，", which leaves "改了三遍还不满意".
        val detail = userText.trim().removePrefix("我陷入了").trim().removePrefix(modeLabel).trim().trimStart('，', ',', '：', ':', '。')
        if (detail.isNotEmpty()) {
            appendLine().append(detail).appendLine()
        }
        appendLine()
        append(
            "按三步模板输出。最后单独一行写「新偏航模式：无」或「新偏航模式：名称：触发情境和表现」。",
        )
        appendLine()
    }

    private companion object {
        val SNAPSHOT_FILES = listOf(
            WorkspaceLayout.IRON_RULES,
            WorkspaceLayout.PROFILE,
        )

        /**
         * This is the profile section heading that new drift entries are appended under.
         */
        const val DRIFT_SECTION = "偏航模式"

        const val TEMPLATE_PLACEHOLDER = "[名称]"
    }
}
