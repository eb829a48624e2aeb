/*
 * Builds and maintains the execution navigation board, and turns a single proposed task into a
 * placement suggestion. generate makes two model calls. The first returns a JSON draft. The second
 * is a persona review whose failure only adds a notice. The code then computes the time window,
 * writes the whole board through ArtifactStore, and caches what was read back from disk for 15
 * minutes. analyzeTodo asks the model to classify one task and parks the result in pending and
 * pendingTodo. Nothing is written until confirm receives a matching answer. lastNotices, cache and
 * the two pending fields are per-instance mutable state shared across these flows.
 */
package com.callerix.gravitywell.core.session

import com.callerix.gravitywell.core.domain.well.WellCalculator
import com.callerix.gravitywell.core.llm.LlmError
import com.callerix.gravitywell.core.llm.LlmMessage
import com.callerix.gravitywell.core.llm.LlmRequest
import com.callerix.gravitywell.core.llm.LlmStreamEvent
import com.callerix.gravitywell.core.markdown.AppendOutcome
import com.callerix.gravitywell.core.markdown.ArtifactStore
import com.callerix.gravitywell.core.markdown.CommitteeDoc
import com.callerix.gravitywell.core.markdown.ExecutionDraft
import com.callerix.gravitywell.core.markdown.ExecutionParsers
import com.callerix.gravitywell.core.markdown.ExecutionReview
import com.callerix.gravitywell.core.markdown.ImportResult
import com.callerix.gravitywell.core.markdown.MarkdownImporter
import com.callerix.gravitywell.core.markdown.NavDocument
import com.callerix.gravitywell.core.markdown.ParseResult
import com.callerix.gravitywell.core.markdown.TodoAnalysis
import com.callerix.gravitywell.core.markdown.TodoPlacement
import com.callerix.gravitywell.core.prompt.PromptAssembler
import com.callerix.gravitywell.core.prompt.SnapshotBuilder
import com.callerix.gravitywell.core.skill.SkillAsset
import com.callerix.gravitywell.core.skill.SubsystemId
import com.callerix.gravitywell.core.workspace.Workspace
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 执行总管：
 * - **按需生成导航图**（[generate]）：模型出草稿，两位委员**复核不重写**，结果由
 *   [ArtifactStore.writeExecutionBoard] **整文件写入**。15 分钟内的结果直接沿用；`force` 跳过缓存。
 * - **待办分析**（[analyzeTodo]）：只**分析+建议**，用户在 [confirm] 里确认归位后才写文件。
 */
class ExecutionRun(
    internal val gateway: ModelGateway,
    internal val assembler: PromptAssembler,
    internal val snapshots: SnapshotBuilder,
    private val artifacts: ArtifactStore,
    private val failedOutputs: FailedOutputStore,
    private val workspace: Workspace,
    private val clock: Clock = Clock.systemDefaultZone(),
) : SubsystemRun {

    /**
     * Every model call here uses id twice: id.slot picks the gateway config and tier, and id is
     * the subsystem key passed to assembler.system.
     */
    override val id = SubsystemId.EXECUTION

    /** 上一次生成落盘后的内容和时间；15 分钟内只沿用它，不重新调用模型。 */
    private var cache: CachedGeneration? = null

    /** 本次生成留下的非致命提示（解析警告、复核失败、沿用旧结果等）。界面放角落提示，**不拦用户**。 */
    var lastNotices: List<String> = emptyList(); internal set

    /**
     * Returns null until a generation has passed the write step on this instance; the cache lives
     * only in memory.
     */
    fun cachedAt(): Instant? = cache?.at

    // ── 读 ───────────────────────────────────────────────────────────────────

    /** 读 vault 里现成的导航图并解析；文件不存在时返回 null。 */
    suspend fun load(): ImportResult? =
        workspace.read("执行任务.md")?.let { MarkdownImporter.parse(it) }

    /**
     * UserInput is ignored; starting the subsystem equals a non-forced generate with an empty
     * hint.
     */
    override fun start(input: UserInput): Flow<RunEvent> = generate(force = false)

    /**
     * @param force 点「重新生成」传 true，**不看 15 分钟缓存**。
     * @param hint  用户这次补的一句话（可空）。**作数据**放进提示词。
     */
    fun generate(force: Boolean, hint: String = ""): Flow<RunEvent> = flow {
        // Cleared first so a precondition failure or a cache hit does not carry warnings over from
        // an earlier run.
        lastNotices = emptyList()
        // Taken from the injected clock; it becomes the fallback phaseStart and the "now" for the
        // window calculation.
        val today = LocalDate.now(clock)

        // Checked before the cache and before any model call, so a board is never produced or
        // reused while the rules file is empty or still templated.
        if (!ironRulesReady()) {
            emit(RunEvent.Failed(
                PRECONDITION_MESSAGE,
                kind = FailureKind.PRECONDITION,
            ))
            return@flow
        }

        // ── 15 分钟缓存 ──────────────────────────────────────────────────
        // 保存后 15 分钟内只提示「沿用旧结果」，不自动重新调用；要改就点按钮。
        if (!force) {
            // Copied to a local so the same snapshot is used for the age check and for the emitted
            // content.
            val cached = cache
            val age = cached?.let { Duration.between(it.at, clock.instant()) }
            // Example: saved 14m59s ago gives 899000 ms, under 900000, so it is reused and shows
            // 14 minutes. If the board file has since been removed, the cache is skipped and a new
            // board is generated.
            if (cached != null && age != null && age.toMillis() < CACHE_MILLIS
                && workspace.exists("执行任务.md")
            ) {
                val minutes = age.toMinutes().coerceAtLeast(0)
                lastNotices = listOf("沿用 $minutes 分钟前的生成结果；需要变化请点「重新生成」。")
                // 带回的是落盘内容，不是模型输出。
                emit(RunEvent.Completed(cached.rendered))
                return@flow
            }
        }

        // ── 导入既有导航图，让模型沿用原阶段 ────────────────────────────────
        val prior = load()
        val priorDoc = prior?.document

        // ── 生成草稿 ────────────────────────────────────────────────────────
        val slot = id.slot
        // config and tier are read once and reused for the review call, so draft and review run on
        // the same model and token limit.
        val config = gateway.config(slot)
        val tier = gateway.tier(slot)
        // The draft text is only the concatenated, trimmed TextDelta pieces of the completed event
        // list.
        val generated = try {
            textOf(
                gateway.complete(
                    slot,
                    LlmRequest(
                        model = config.model,
                        messages = listOf(
                            snapshots.build(snapshotPaths()),
                            LlmMessage(LlmMessage.Role.USER, generationPrompt(hint, priorDoc)),
                        ),
                        maxTokens = config.maxTokens,
                        system = assembler.system(id, tier = tier),
                    ),
                ),
            )
        } catch (e: LlmError) {
            // Raw is empty here, so failure stores nothing in failedOutputs.
            emit(failure(e.message ?: "调用失败", e, ""))
            return@flow
        }
        // A parse failure passes the raw model text to failure, which saves it, and stops before
        // anything is written.
        val draft = when (val parsed = ExecutionParsers.parseExecutionDraft(generated)) {
            is ParseResult.Ok -> parsed.value
            is ParseResult.Failed -> {
                emit(failure("这次的导航图格式不对：${parsed.reason}", null, generated))
                return@flow
            }
        }
        // Replaces the list rather than appending, so draft warnings come first and review notices
        // follow.
        lastNotices = draft.warnings.toList()

        // ── 两位委员复核不重写 ──────────────────────────────────────────────
        val review: ExecutionReview? = try {
            // Same snapshot and model as the draft, but the system prompt adds two persona assets;
            // the review may only comment and never alters the draft.
            val events = gateway.complete(
                slot,
                LlmRequest(
                    model = config.model,
                    messages = listOf(snapshots.build(snapshotPaths()), LlmMessage(LlmMessage.Role.USER, reviewPrompt(draft))),
                    maxTokens = config.maxTokens,
                    // 两个人格一起进。
                    system = assembler.system(id, listOf(SkillAsset.PERSONA_JOBS, SkillAsset.PERSONA_MUNGER), tier),
                ),
            )
            when (val parsed = ExecutionParsers.parseExecutionReview(textOf(events))) {
                is ParseResult.Ok -> parsed.value
                is ParseResult.Failed -> {
                    // A review that cannot be parsed only adds a notice; committee text then ends
                    // up empty.
                    lastNotices = lastNotices + "委员复核没解析出来（${parsed.reason}），导航图先按草稿写入。"
                    null
                }
            }
        } catch (e: LlmError) {
            // 复核败了**不堵主路径**：委员话留空、提示用户，导航图照写。
            lastNotices = lastNotices + "委员复核调用失败（${e.message ?: "未知原因"}），导航图先按草稿写入。"
            null
        }
        // Review warnings are appended only when parsing succeeded.
        if (review != null) lastNotices = lastNotices + review.warnings

        // ── 拼最终文档 ──────────────────────────────────────────────────────
        val phaseStart = draft.phaseStart ?: today
        // 时间窗口是**算出来的**，不是模型给的。
        val window = WellCalculator.compute(draft.goalType, phaseStart, today, draft.deadline)
        val document = NavDocument(
            phaseName = draft.phaseName,
            generatedAt = "",
            baseline = baselineOf(),
            totalWeeks = window.totalWeeks,
            spentWeeks = window.spentWeeks,
            remainingWeeks = window.remainingWeeks,
            deadline = window.deadline?.toString(),
            milestones = ExecutionParsers.normalizeMilestones(draft),
            focusText = ExecutionParsers.renderFocusText(draft.focuses),
            frozen = draft.frozen,
            sentry = draft.sentry,
            committee = CommitteeDoc(review?.jobs.orEmpty(), review?.munger.orEmpty()),
            updates = emptyList(),
            todoPool = priorDoc?.todoPool.orEmpty(),  // 待办池来自待办分析追加，重新生成保留。
        )
        // Example: with a prior board and a hint of only spaces, trigger and note are both "重新生成".
        val trigger = if (priorDoc == null) "首次生成" else "重新生成"
        val note = hint.ifBlank { trigger }

        // ── 整文件写入 ──────────────────────────────────────────────────────
        when (val w = artifacts.writeExecutionBoard(document, trigger, note)) {
            // Only a real write announces the artifact. A duplicate skip emits nothing here but
            // still goes on to re-read the file, refresh the cache and complete.
            AppendOutcome.Written ->
                emit(RunEvent.ArtifactWritten("执行任务.md", "导航图已保存"))
            AppendOutcome.SkippedDuplicate -> Unit
            is AppendOutcome.Failed -> {
                // Built directly rather than through failure, so the raw draft is attached but not
                // saved to failedOutputs, and the cache is left unchanged.
                emit(RunEvent.Failed(
                    "导航图没写进去：${w.reason}",
                    null, generated,
                ))
                return@flow
            }
        }

        // 缓存记的是**落盘内容**，不是模型这次吐出来的原文。
        val onDisk = workspace.read("执行任务.md").orEmpty()
        // The timestamp is taken after the write and read, so the 15-minute window starts from
        // when the content was read back.
        cache = CachedGeneration(clock.instant(), onDisk)
        // Completion carries the file as stored, matching what a later cache hit returns.
        emit(RunEvent.Completed(onDisk))
    }

    // ── 待办分析（只建议，不改文件）──────────────────────────────────────

    /**
     * 待办分析：按四个维度看一条提案。
     *
     * 解析失败时不挂确认、不写文件。解析出来才挂一条归位确认；真正写入在 [confirm] 里，
     * 凭 [TodoPlacement] 走 [ArtifactStore]——模型只建议，不改文件。
     */
    fun analyzeTodo(text: String): Flow<RunEvent> = flow {
        // Whitespace-only input becomes empty and is rejected without a model call; the trimmed
        // text is also what the parser receives.
        val trimmed = text.trim()

        // 跑前查空，不调用模型。
        if (trimmed.isEmpty()) {
            emit(RunEvent.Failed(
                "请先写这一条，再交给委员会分析。",
                kind = FailureKind.PRECONDITION,
            ))
            return@flow
        }
        // A board must already exist, because the prompt is built from its phase, focus text,
        // frozen list and remaining weeks.
        val board = load()?.document
        if (board == null) {
            emit(RunEvent.Failed(
                "请先生成导航图，再分析待办。",
                kind = FailureKind.PRECONDITION,
            ))
            return@flow
        }

        // Same slot, config and default system prompt as the draft call, with no personas.
        val slot = id.slot
        val config = gateway.config(slot)
        val tier = gateway.tier(slot)
        val generated = try {
            textOf(
                gateway.complete(
                    slot,
                    LlmRequest(
                        model = config.model,
                        messages = listOf(
                            snapshots.build(snapshotPaths()),
                            LlmMessage(LlmMessage.Role.USER, todoPrompt(trimmed, board)),
                        ),
                        maxTokens = config.maxTokens,
                        system = assembler.system(id, tier = tier),
                    ),
                ),
            )
        } catch (e: LlmError) {
            emit(failure(e.message ?: "调用失败", e, ""))
            return@flow
        }
        // The trimmed input is passed along with the model text so the parser can tie the analysis
        // to the task the user actually wrote.
        val todo = when (val parsed = ExecutionParsers.parseTodoAnalysis(generated, trimmed)) {
            is ParseResult.Ok -> parsed.value
            is ParseResult.Failed -> {
                // 解析失败：不挂确认、不写文件。
                emit(RunEvent.Failed(
                    "这次的委员会分析格式不对：${parsed.reason}",
                    null, generated,
                ))
                return@flow
            }
        }

        // Overwrites any earlier analysis. Only the most recent task can be confirmed, and an
        // older unanswered one is dropped.
        pendingTodo = todo

        // The summary lists conflict, placement label, duration and impact exactly as parsed.
        val summary = buildString {
            append("委员会分析完成：")
            append("冲突=${todo.conflict}、归位=${todo.placement.label}、耗时=${todo.duration}、影响=${todo.impact}")
        }

        // 归位只是建议：选项就是各个 [TodoPlacement]，[confirm] 收到选择才落盘。
        pending = Confirmation(
            id = TodoConfirmation.ID,
            prompt = "建议归到「${todo.placement.label}」：${todo.todo}",
            options = TodoPlacement.entries.map { Confirmation.Option(it.key, it.label) },
        )
        // Completion here means only that a suggestion is waiting; the file has not changed.
        emit(RunEvent.Completed(summary))
    }

    /** 等一条 [analyzeTodo] 的归位选择。 */
    internal var pending: Confirmation? = null
    /**
     * Set together with pending by analyzeTodo and cleared together by confirm, so confirm can
     * rely on both being present.
     */
    internal var pendingTodo: TodoAnalysis? = null

    /** 当前挂着的待确认（若有）。 */
    override fun pendingConfirmation(): Confirmation? = pending

    /** 等一条 [analyzeTodo] 归出来的待办（界面读它拿原文，给确认弹窗配文）。 */
    fun pendingAnalysis(): TodoAnalysis? = pendingTodo

    /**
     * 用户点了归位按钮：写进对应区块。
     *
     * 只在用户明确确认之后才动文件；模型从不产出可直接执行的写操作。
     */
    override suspend fun confirm(answer: Confirmation.Answer): List<RunEvent> {
        // Returns an empty list when nothing is pending, the answer targets another confirmation,
        // or the analysis is gone; state is left untouched in each case.
        val item = pending ?: return emptyList()
        if (answer.id != item.id) return emptyList()
        val analysis = pendingTodo ?: return emptyList()
        // The user may choose any placement, not only the suggested one. An unknown key reports a
        // failure and keeps the confirmation pending.
        val placement = TodoPlacement.entries.firstOrNull { it.key == answer.optionKey }
            ?: return listOf(RunEvent.Failed(
                "不认识的归位选项：${answer.optionKey}",
            ))

        // A blank reason is passed as null, so no empty reason text is appended.
        val outcome = artifacts.appendExecutionTodo(placement, analysis.todo, analysis.reason.takeIf { it.isNotBlank() })
        return when (outcome) {
            AppendOutcome.Written -> {
                pending = null
                pendingTodo = null
                listOf(RunEvent.ArtifactWritten("执行任务.md", "已加入「${placement.label}」"))
            }
            // A duplicate counts as settled and clears the pending state, just like a successful
            // write.
            AppendOutcome.SkippedDuplicate -> {
                pending = null
                pendingTodo = null
                listOf(RunEvent.ArtifactWritten("执行任务.md", "「${placement.label}」里已经有这一条了"))
            }
            is AppendOutcome.Failed -> listOf(
                RunEvent.Failed(
                    "没写进去：${outcome.reason}",
                ),
            )
        }
    }

    // ── 内部 ────────────────────────────────────────────────────────────────

    /** 铁律为空或还留着模板占位 = 没勘探过。 */
    private suspend fun ironRulesReady(): Boolean {
        // Example: a file that still contains "[名称]" anywhere fails the check even if other text
        // has been filled in.
        val text = workspace.read("铁律.md").orEmpty()
        return text.isNotBlank() && !text.contains(TEMPLATE_PLACEHOLDER)
    }

    /** 交给快照的文件路径：铁律、个人信息、最新一份运营日志和季度会议、导航图、勘探记录。 */
    internal suspend fun snapshotPaths(): List<String> = buildList {
        // The order here is the order of paths handed to the snapshot builder; fixed files are
        // listed whether or not they exist.
        add("铁律.md")
        add("个人信息.md")
        // Lexicographic sort of file names; takeLast(1) adds at most one file and nothing when the
        // folder has no .md files.
        workspace.list("运营日志").filter { it.endsWith(".md") }.sorted().takeLast(1).forEach { add("运营日志/$it") }
        workspace.list("季度会议").filter { it.endsWith(".md") }.sorted().takeLast(1).forEach { add("季度会议/$it") }
        add("执行任务.md")
        add("勘探记录.md")
    }

    /**
     * 基线：用**文件名**，不用 mtime。两个基线各指**最新的一份**——季度会议取文件名前 10 位日期，
     * 运营日志取去掉 `.md` 的文件名；都没有时返回 null。
     */
    private suspend fun baselineOf(): String? {
        // Latest means lexicographically last name, not last modified.
        val committeeFile = workspace.list("季度会议").filter { it.endsWith(".md") }.sorted().lastOrNull()
        // Names shorter than 10 characters give null. Example: "abc.md" has only 6 characters, so
        // no committee baseline is added.
        val committeeDate = committeeFile?.take(10)?.takeIf { it.length == 10 }
        val logFile = workspace.list("运营日志").filter { it.endsWith(".md") }.sorted().lastOrNull()
        // The log part keeps the whole name apart from the extension, unlike the committee part,
        // which keeps only the first 10 characters.
        val logDate = logFile?.removeSuffix(".md")

        val parts = buildList {
            committeeDate?.let { add("$it 委员会") }
            logDate?.let { add("$it 雷达分析") }
        }
        // Parts are joined with " · " in committee-then-log order; with neither present the
        // baseline is null.
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    /**
     * The prompt text is Chinese and must match what parseExecutionDraft expects; changing field
     * names here requires the same change in the parser.
     */
    private fun generationPrompt(hint: String, priorDoc: NavDocument?): String = buildString {
        appendLine("请根据数据快照里的铁律、画像、最近的雷达日志和委员会纪要，为当前阶段生成一张执行导航图。")
        appendLine()
        // With a prior board, the model is asked to keep its phaseStart, so the computed spent
        // weeks do not reset to zero on regeneration.
        if (priorDoc != null) {
            appendLine("已经有一版导航图，它的阶段名是「${priorDoc.phaseName}」，总窗口 ${priorDoc.totalWeeks} 周。")
            appendLine("除非证据明确要求换阶段，否则请沿用原来的 phaseStart，不要把它改成今天。")
            appendLine()
        }
        // The hint is placed between data delimiters only when it is non-blank; otherwise the
        // prompt has no user-data block.
        if (hint.isNotBlank()) {
            appendLine("用户这次补了一句：")
            appendLine("<<<用户数据>>>")
            appendLine(hint)
            appendLine("<<<用户数据结束>>>")
            appendLine()
        }
        appendLine("只输出一个 JSON 对象，不要写任何解释、不要用代码围栏：")
        appendLine("""
            {
              "phaseName": "当前阶段名，一句短语",
              "goalType": "COMMITTEE | RADAR | LEARNING | TOOLING | GENERIC 之一",
              "phaseStart": "YYYY-MM-DD，这个阶段从哪天开始",
              "deadline": "YYYY-MM-DD 或 null，硬截止日",
              "milestones": [
                {"name": "里程碑名", "status": "DONE | ACTIVE | PENDING"}
              ],
              "focuses": [
                {"text": "当前最该做的一件事", "desc": "一句说明", "tag": "委员会 | 雷达 | 铁律 | 手动"}
              ],
              "frozen": ["阶段内主动不做的事"],
              "sentry": "出现什么信号说明偏航了；可含换行"
            }
        """.trimIndent())
        appendLine()
        appendLine("要求：")
        // These counts and rules are only requests to the model; the code relies on the parser and
        // normalizeMilestones, not on this text, to handle deviations.
        appendLine("- milestones 恰好 4 个，按时间顺序；只能有 1 个 ACTIVE。")
        appendLine("- focuses 1–3 条，每条直接支撑这个阶段；不要写愿望，要写能立刻动手的事。")
        appendLine("- frozen 0–3 条，写清楚「现在不做」以及为什么不做。")
        appendLine("- 所有日期用 YYYY-MM-DD。")
    }

    /**
     * Only the draft's phase, milestones, focus texts, frozen items and sentry go into the review;
     * focus desc and tag are left out.
     */
    private fun reviewPrompt(draft: ExecutionDraft): String = buildString {
        appendLine("下面是刚生成的导航图草稿。请以两位委员的身份复核，不必重写整张图。")
        appendLine()
        appendLine("<<<用户数据>>>")
        appendLine("阶段：${draft.phaseName}（目标类型 ${draft.goalType.name}）")
        appendLine("里程碑：")
        // Milestones are numbered from M1 by list position.
        draft.milestones.forEachIndexed { index, milestone ->
            appendLine("  M${index + 1}: ${milestone.name}（${milestone.status.name}）")
        }
        appendLine("当前聚焦：")
        draft.focuses.forEach { appendLine("  - ${it.text}") }
        appendLine("冻结：")
        draft.frozen.forEach { appendLine("  - $it") }
        appendLine("偏航哨兵：${draft.sentry}")
        appendLine("<<<用户数据结束>>>")
        appendLine()
        appendLine("复核要求：")
        appendLine("- 乔布斯看「当前聚焦」：这几件事是不是真的在推进最重要的那个目标？有没有更该做的事被漏掉？")
        appendLine("- 芒格看「风险」：这个阶段最可能在哪里失败？时间窗口和冻结列表有没有自欺？")
        appendLine("- 芒格必须指出至少一处与乔布斯判断不同的地方；如果完全同意，说明为什么没有分歧。")
        appendLine()
        // This two-line bold-name format is what parseExecutionReview has to read the two
        // committee texts from.
        appendLine("严格按下面两行输出，每人一段，不要加标题或列表：")
        appendLine("**乔布斯**：……")
        appendLine("**芒格**：……")
    }

    /** 把候选事项按四个维度分析，并给出归位建议。 */
    internal fun todoPrompt(todo: String, doc: NavDocument): String = buildString {
        appendLine("用户想往执行之井里加一件事，请按四个维度分析它，不要直接改文件。")
        appendLine()
        appendLine("<<<用户数据>>>")
        appendLine("待办：$todo")
        appendLine()
        appendLine("当前阶段：${doc.phaseName}")
        appendLine("当前聚焦：")
        appendLine(doc.focusText)
        val frozen = doc.frozen.joinToString("、")
        // An empty frozen list is shown as a placeholder instead of a blank line.
        appendLine("冻结项目：${frozen.ifBlank { "（无）" }}")
        appendLine("剩余时间：${doc.remainingWeeks} 周")
        appendLine("<<<用户数据结束>>>")
        appendLine()
        appendLine("只输出一个 JSON 对象：")
        appendLine("""
            {
              "conflict": "它和当前聚焦的关系：直接支持 / 无关 / 会挤占",
              "placement": "FOCUS | FROZEN | POOL",
              "duration": "大概要花多久",
              "impact": "对当前阶段时间窗口的影响",
              "priority": "高 | 中 | 低",
              "reason": "一句话说清为什么这么归位"
            }
        """.trimIndent())
        appendLine()
        // **归位三选一**。
        appendLine("placement 的含义：FOCUS = 直接支撑当前阶段、应该现在做；FROZEN = 可以推迟到阶段之后；POOL = 阶段外的独立事项。")
        appendLine("**不要**建议修改里程碑或总时间窗口 —— 那不在待办的权限范围内。")
    }

    /**
     * Non-text events are dropped. An empty list or a list without text yields an empty string,
     * which the parsers then have to reject.
     */
    internal fun textOf(events: List<LlmStreamEvent>): String =
        events.filterIsInstance<LlmStreamEvent.TextDelta>()
            .joinToString(separator = "") { it.text }.trim()

    /**
     * Raw output is saved only when non-blank, and the value returned by save is attached as the
     * event's fourth argument; with blank raw that argument is null.
     */
    internal suspend fun failure(message: String, error: LlmError?, raw: String): RunEvent.Failed =
        RunEvent.Failed(
            message,
            error,
            raw,
            raw.takeIf { it.isNotBlank() }?.let { failedOutputs.save(it, "执行") },
        )

    /**
     * rendered holds the board text read back from disk, not the model's reply.
     */
    private data class CachedGeneration(val at: Instant, val rendered: String)

    companion object {
        const val TEMPLATE_PLACEHOLDER = "[名称]"
        // 15 × 60 × 1000 = 900000 milliseconds.
        const val CACHE_MILLIS = 15 * 60 * 1000L
        const val PRECONDITION_MESSAGE = "请先勘探确立铁律"
    }
}
