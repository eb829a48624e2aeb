package com.callerix.gravitywell.core.session

import com.callerix.gravitywell.core.llm.LlmError
import com.callerix.gravitywell.core.llm.LlmMessage
import com.callerix.gravitywell.core.llm.LlmRequest
import com.callerix.gravitywell.core.llm.LlmStreamEvent
import com.callerix.gravitywell.core.markdown.AppendOutcome
import com.callerix.gravitywell.core.markdown.ArtifactStore
import com.callerix.gravitywell.core.markdown.MarkdownRenderer
import com.callerix.gravitywell.core.markdown.OutputParsers
import com.callerix.gravitywell.core.markdown.ParseResult
import com.callerix.gravitywell.core.prompt.PromptAssembler
import com.callerix.gravitywell.core.prompt.SnapshotBuilder
import com.callerix.gravitywell.core.skill.SubsystemId
import com.callerix.gravitywell.core.workspace.Workspace
import com.callerix.gravitywell.core.workspace.WorkspaceLayout

import java.time.Clock
import java.time.LocalDate

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The 雷达 subsystem run.
 *
 * 雷达 is a single structured call, not a multi-turn dialogue: [start] assembles
 * a snapshot (铁律 + 个人信息 + the user's recent logs), streams the six-dimension report, sends
 * it to [OutputParsers.parseRadar], and writes the artifacts. [respond] and
 * [confirm] are the inherited defaults; the diary arrives as the single [UserInput.text] of the one call.
 */
class RadarRun(
    private val gateway: ModelGateway,
    private val assembler: PromptAssembler,
    private val snapshots: SnapshotBuilder,
    private val artifacts: ArtifactStore,
    private val failedOutputs: FailedOutputStore,
    /** To check the 铁律 precondition, today's log and to list the recent logs. */
    private val workspace: Workspace,
    private val clock: Clock = Clock.systemDefaultZone(),
) : SubsystemRun {

    override val id: SubsystemId = SubsystemId.RADAR

    override fun start(input: UserInput): Flow<RunEvent> = flow {
        // Read once, so the log path, the written report, the index row and the rendered result
        // all use the same date even if the run crosses midnight.
        val today = LocalDate.now(clock)

        // Precondition: 铁律 must be established.
        val constitution = workspace.read("铁律.md").orEmpty()
        // A 铁律 that is blank or still contains the template placeholder counts as not established,
        // so an untouched template cannot pass.
        if (constitution.isBlank() || constitution.contains(TEMPLATE_PLACEHOLDER)) {
            emit(RunEvent.Failed(PRECONDITION_MESSAGE, kind = FailureKind.PRECONDITION))
            return@flow
        }

        val diary = input.text.trim()
        if (diary.isEmpty()) {
            emit(RunEvent.Failed("先写一段今天（或这一周）都做了什么，再说要分析。"))
            return@flow
        }

        // One report per day: never overwrite today's 运营日志.
        val logPath = WorkspaceLayout.log(today)
        // This check runs before any model call, so no report is generated that could not be
        // saved.
        if (workspace.exists(logPath)) {
            emit(
                RunEvent.Failed(
                    "今天的运营日志已经存过了（$logPath）。同一天只留一份，不会覆盖。",
                    kind = FailureKind.CONFLICT,
                ),
            )
            return@flow
        }

        val slot = id.slot
        val config = gateway.config(slot)
        val snapshot = snapshots.build(snapshotPaths())
        val request = LlmRequest(
            model = config.model,
            messages = buildList {
                add(snapshot)
                add(LlmMessage(LlmMessage.Role.USER, promptOf(diary)))
            },
            maxTokens = config.maxTokens,
            system = assembler.system(id, tier = gateway.tier(slot)),
        )

        // stream → accumulate raw text + forward deltas.
        val buffer = StringBuilder()
        try {
            gateway.stream(slot, request).collect { event ->
                if (event is LlmStreamEvent.TextDelta && event.text.isNotEmpty()) {
                    buffer.append(event.text)
                    emit(RunEvent.Delta(event.text))
                }
            }
        } catch (e: LlmError) {
            // Text streamed before the error is passed along, so partial output is kept as partialText
            // and saved if non-blank.
            emit(failure(e.message ?: "调用失败", e, buffer.toString()))
            return@flow
        }

        val raw = buffer.toString().trim()
        val parsed = when (val p = OutputParsers.parseRadar(raw)) {
            is ParseResult.Failed -> {
                emit(failure("这次的报告格式不对：${p.reason}", null, raw))
                return@flow
            }
            is ParseResult.Ok -> p.value
        }

        val bodies = parsed.sections.map { it.body }
        when (val written = artifacts.writeRadarReport(today, parsed.period, bodies)) {
            AppendOutcome.Written ->
                emit(RunEvent.ArtifactWritten(logPath, "运营日志已保存（六个维度）"))
            // A duplicate emits nothing, and the run still goes on to the index, the profile
            // appends and Completed.
            AppendOutcome.SkippedDuplicate -> Unit
            is AppendOutcome.Failed -> {
                emit(RunEvent.Failed("报告没写进去：${written.reason}", partialText = raw))
                return@flow
            }
        }

        // Keep the 索引 in step.
        if (artifacts.appendLogIndexRow(today, parsed.period) == AppendOutcome.Written) {
            // Only a Written outcome is reported; any other outcome emits nothing and the run
            // continues.
            emit(RunEvent.ArtifactWritten("运营日志.md", "索引已更新"))
        }

        // Silent appends to 个人信息, one entry at a time.
        for (entry in parsed.profileEntries) {
            // Entries are appended one by one; one that is not written does not stop the rest, and
            // only written ones are reported.
            val res = artifacts.appendProfileEntry(entry.section, "发现", entry.content)
            if (res is AppendOutcome.Written) {
                emit(RunEvent.ArtifactWritten("个人信息.md", "画像新增：${entry.section}"))
            }
        }

        emit(RunEvent.Completed(MarkdownRenderer.radarReport(today, parsed.period, bodies)))
    }

    /** 铁律 + 个人信息 + the last [MAX_PREVIOUS_LOGS] 运营日志 — the 雷达 snapshot set. */
    private suspend fun snapshotPaths(): List<String> {
        // Today's log was checked absent above, so these are earlier logs only; after sorted(),
        // takeLast keeps the names that sort last.
        val logs = workspace.list("运营日志")
            .filter { it.endsWith(".md") }
            .sorted()
            .takeLast(MAX_PREVIOUS_LOGS)
            .map { "运营日志/$it" }
        return listOf("铁律.md", "个人信息.md") + logs
    }

    private fun promptOf(diary: String): String = buildString {
        appendLine("下面是我这段时间的日常记录，请把它当作今天的运营日志来分析。")
        appendLine()
        appendLine(diary)
        appendLine()
        appendLine("按六个维度输出。结尾另起一段写【画像补充】，给一个 JSON；没有新内容就写 {\"entries\":[]}。")
    }

    private suspend fun failure(message: String, error: LlmError?, raw: String): RunEvent.Failed {
        // Blank output saves no file, leaving rawSavedAt null.
        val saved = if (raw.isBlank()) null else failedOutputs.save(raw, label = "雷达")
        return RunEvent.Failed(message = message, error = error, partialText = raw, rawSavedAt = saved)
    }

    companion object {
        /** A few recent 运营日志, not the whole history. */
        const val MAX_PREVIOUS_LOGS: Int = 2

        const val PRECONDITION_MESSAGE: String = "铁律尚未建立，请先说「开始勘探」确立核心价值观。"

        const val TEMPLATE_PLACEHOLDER: String = "[名称]"
    }
}
