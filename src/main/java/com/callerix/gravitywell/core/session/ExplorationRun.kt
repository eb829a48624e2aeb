/*
 * Runs a multi-turn exploration conversation with the model, asks the model to condense it into
 * iron rules, and writes those rules once the user confirms. start streams one reply per turn.
 * Only a non-empty reply adds the user/assistant pair to the in-memory history, which is then
 * persisted to SessionStore and to a Markdown state document. load rebuilds history from the
 * session store when memory is empty, so each entry point calls it first. refine keeps draft rules
 * in pendingRules and a card in pending. confirm uses both to write the iron rules, the
 * exploration record and profile entries, in that order, and then clears all state.
 */
package com.callerix.gravitywell.core.session

import com.callerix.gravitywell.core.llm.LlmError
import com.callerix.gravitywell.core.llm.LlmMessage
import com.callerix.gravitywell.core.llm.LlmRequest
import com.callerix.gravitywell.core.llm.LlmStreamEvent
import com.callerix.gravitywell.core.markdown.AppendOutcome
import com.callerix.gravitywell.core.markdown.ArtifactStore
import com.callerix.gravitywell.core.markdown.ExplorationTurn
import com.callerix.gravitywell.core.markdown.IronRule
import com.callerix.gravitywell.core.markdown.OutputParsers
import com.callerix.gravitywell.core.markdown.ParseResult
import com.callerix.gravitywell.core.prompt.PromptAssembler
import com.callerix.gravitywell.core.prompt.SnapshotBuilder
import com.callerix.gravitywell.core.skill.SubsystemId
import com.callerix.gravitywell.core.workspace.Workspace
import com.callerix.gravitywell.core.workspace.WorkspaceLayout
import java.time.Clock
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * 勘探会话：多轮对话，之后把对话提炼成铁律；确认后铁律写入画像，对话写入勘探记录，
 * 未结对话落态以便中途退出后恢复。
 */
class ExplorationRun(
    private val gateway: ModelGateway,
    private val assembler: PromptAssembler,
    private val snapshots: SnapshotBuilder,
    private val artifacts: ArtifactStore,
    private val failedOutputs: FailedOutputStore,
    private val sessions: SessionStore,
    private val workspace: Workspace,
    private val clock: Clock = Clock.systemDefaultZone(),
) : SubsystemRun {

    /** 当前对话（用户与模型交替）。 */
    private val history = mutableListOf<LlmMessage>()
    /** 刚提炼、尚未确认的铁律。 */
    private var pendingRules: List<IronRule> = emptyList()
    /**
     * Date of the first successful reply. start sets it once, load restores it from the state
     * document, and stateMarkdown writes it as the start date. It is null until a turn has
     * completed.
     */
    private var startedOn: LocalDate? = null

    /**
     * The slot used for model config, tier and streaming comes from this id in both start and
     * refine.
     */
    override val id: SubsystemId = SubsystemId.EXPLORATION

    /** 已完成的轮数（按模型回复计）。 */
    fun turnCount(): Int = history.count { it.role == LlmMessage.Role.ASSISTANT }

    /** 载入未结对话；没有对话时返回 null。 */
    suspend fun resume(): ExplorationResume? {
        // load only fills history when memory is empty, so after turns have run in this instance
        // resume returns the in-memory conversation as it is.
        load()
        if (history.isEmpty()) return null
        // Roles become the strings user and assistant, the same encoding that persistState writes
        // and load reads back.
        return ExplorationResume(
            turns = turnCount(),
            startedOn = startedOn?.toString(),
            messages = history.map { m ->
                SessionMessage(
                    if (m.role == LlmMessage.Role.USER) "user" else "assistant",
                    m.text,
                )
            },
        )
    }

    /** 丢弃当前对话：清空内存状态，删除会话存档与状态文档。 */
    suspend fun discard() {
        history.clear()
        // Clearing pending means a card shown before discard can no longer be answered, because
        // confirm returns an empty list when pending is null.
        pending = null
        pendingRules = emptyList()
        startedOn = null
        sessions.delete(SESSION_ID)
        workspace.delete(WorkspaceLayout.EXPLORATION_STATE)
    }

    /**
     * 开启或续聊一轮对话，回复以流的形式逐段送出；回复完整且非空时才记入对话并落态。
     * 回答命中提炼关键词时转去 [refine]。
     */
    override fun start(input: UserInput): Flow<RunEvent> = flow {
        // Restores a saved conversation first, so the history checks below see resumed turns.
        load()
        val answer = input.text.trim()

        // Any answer containing REFINE_HINT as a substring switches to refinement and sends no
        // conversation turn; for example 帮我提炼吧 starts refine instead of the next question.
        if (answer.isNotEmpty() && answer.contains(REFINE_HINT)) {
            emitAll(refine()); return@flow
        }

        // An empty answer is only accepted on the first turn, where the bootstrap message is sent
        // instead.
        if (history.isNotEmpty() && answer.isEmpty()) {
            emit(RunEvent.Failed("先写一句回答，再继续往下问。")); return@flow
        }
        // On the first turn the user's text is replaced by BOOTSTRAP, so a non-empty first answer
        // without the hint is not sent.
        val userText = if (history.isEmpty()) BOOTSTRAP else answer
        val userMessage = LlmMessage(LlmMessage.Role.USER, userText)
        val slot = id.slot
        val config = gateway.config(slot)
        val request = LlmRequest(
            model = config.model,
            messages = buildList {
                // The snapshot goes first and is rebuilt every turn from the iron rules and
                // profile files; the predicate flags content that still contains
                // TEMPLATE_PLACEHOLDER.
                add(snapshots.build(paths = SNAPSHOT_FILES, skipIf = { it.contains(TEMPLATE_PLACEHOLDER) }))
                addAll(history)
                // userMessage is sent but not yet added to history; it is kept only if the reply
                // turns out non-empty.
                add(userMessage)
            },
            maxTokens = config.maxTokens,
            system = assembler.system(
                subsystem = id,
                tier = gateway.tier(slot),
            ),
        )

        val reply = StringBuilder()
        // On LlmError the partial reply already streamed goes into the failure and is saved there,
        // while history and persisted state stay untouched.
        try {
            // Each text delta is both accumulated and forwarded, so the caller sees the reply
            // live; other stream events are ignored.
            gateway.stream(slot, request).collect { chunk ->
                if (chunk is LlmStreamEvent.TextDelta) { reply.append(chunk.text); emit(RunEvent.Delta(chunk.text)) }
            }
        } catch (e: LlmError) { return@flow emit(failure(e.message ?: "", e, reply.toString())) }

        val text = reply.toString().trim()
        // Only a non-empty trimmed reply commits the turn; an empty one leaves history as before,
        // so the same answer can be sent again.
        if (text.isNotEmpty()) {
            history.add(userMessage); history.add(LlmMessage(LlmMessage.Role.ASSISTANT, text))
            // startedOn is set only at the first committed turn and is not overwritten by later
            // ones.
            if (startedOn == null) startedOn = LocalDate.now(clock)
            // Persisting after every committed turn lets resume restore the conversation after an
            // exit mid-session.
            persistState()
            emit(RunEvent.Completed(text))
        } else {
            emit(failure("模型没有返回任何内容", null, ""))
        }
    }

    /**
     * 把至今的对话交给模型提炼成铁律，记为草案并返回一张确认卡；
     * 没有对话或解析失败时返回 [RunEvent.Failed]。
     */
    fun refine(): Flow<RunEvent> = flow {
        load()
        // load runs first, so a conversation saved earlier also counts as existing history here.
        if (history.isEmpty()) { emit(RunEvent.Failed("还没有开始对话。先聊几轮，再来提炼。")); return@flow }
        val slot = id.slot
        val config = gateway.config(slot)
        val request = LlmRequest(
            model = config.model,
            messages = buildList {
                // Only the profile is snapshotted here, not the iron rules file that start also
                // includes.
                add(snapshots.build(paths = listOf(WorkspaceLayout.PROFILE)))
                addAll(history)
                // REFINE_PROMPT goes only into this request and is never stored in history, so
                // refining leaves the conversation unchanged.
                add(LlmMessage(LlmMessage.Role.USER, REFINE_PROMPT))
            },
            maxTokens = config.maxTokens,
            system = assembler.system(
                subsystem = id,
                tier = gateway.tier(slot),
            ),
        )
        val out = StringBuilder()
        try {
            // Output is collected without Delta events because it must be parsed as a whole.
            gateway.stream(slot, request).collect { if (it is LlmStreamEvent.TextDelta) out.append(it.text) }
        } catch (e: LlmError) { return@flow emit(failure(e.message ?: "", e, "")) }

        val raw = out.toString().trim()
        // On parse failure the raw output is saved through failure, and pendingRules keeps
        // whatever draft it held before.
        when (val parsed = OutputParsers.parseExplorationRules(raw)) {
            is ParseResult.Failed -> emit(failure("提炼结果格式不对：${parsed.reason}", null, raw))
            is ParseResult.Ok -> {
                val rules = parsed.value
                // confirm reads the draft from pendingRules, not from the card text, so it must be
                // stored here before the card is emitted.
                pendingRules = rules
                val prompt = buildString {
                    appendLine("提炼出 ${rules.size} 条铁律：")
                    appendLine()
                    // Rules are numbered from 1, e.g. two rules give lines starting 1. and 2.,
                    // each with name and definition joined by a full-width colon.
                    rules.forEachIndexed { i, r -> appendLine("${i + 1}. ${r.name}：${r.definition}") }
                    appendLine()
                    append("确认后将重写 ${WorkspaceLayout.IRON_RULES}。")
                }
                val options = listOf(
                    Confirmation.Option("confirm", "确认写入"),
                    Confirmation.Option("refine", "再提炼一次"),
                    Confirmation.Option("later", "稍后再说"),
                )
                val conf = Confirmation(CONFIRM_ID, prompt, options)
                // Storing the card makes pendingConfirmation return it and lets confirm accept an
                // answer carrying CONFIRM_ID.
                pending = conf
                emit(RunEvent.NeedsConfirmation(conf))
            }
        }
    }

    private var pending: Confirmation? = null
    override fun pendingConfirmation(): Confirmation? = pending

    /**
     * 处理确认卡的回答。"confirm" 时把草案铁律重写进画像，写勘探记录，逐条记入画像，
     * 然后删除会话存档并清空状态；其他选项只关掉确认卡（"later" 同时丢弃草案）。
     */
    override suspend fun confirm(answer: Confirmation.Answer): List<RunEvent> {
        val pendingConf = pending ?: return emptyList()
        // Answers with no open card, or with another card's id, are ignored without changing
        // state.
        if (answer.id != pendingConf.id) return emptyList()
        if (answer.optionKey != "confirm") {
            pending = null
            // Only later drops the draft; refine and any other key just close the card and keep
            // pendingRules.
            if (answer.optionKey == "later") pendingRules = emptyList()
            return emptyList()
        }
        val rules = pendingRules
        // An empty draft closes the card with a failure instead of rewriting the iron rules file
        // with nothing.
        if (rules.isEmpty()) { pending = null; return listOf(RunEvent.Failed("没有可写入的铁律，请重新提炼。")) }

        val today = LocalDate.now(clock)
        // An established date already in the iron rules file is kept across rewrites; today is
        // used only when none can be read, and today is also passed separately as the update date.
        val established = establishedOn() ?: today
        val out = mutableListOf<RunEvent>()

        // 铁律写入失败时整个确认中止，不写记录也不清状态。
        when (val rulesOutcome = artifacts.rewriteIronRules(rules, established, today)) {
            is AppendOutcome.Failed ->
                return listOf(RunEvent.Failed("铁律没写进去：${rulesOutcome.reason}"))
            else -> out.add(RunEvent.ArtifactWritten(
                path = WorkspaceLayout.IRON_RULES, summary = "写入 ${rules.size} 条铁律",
            ))
        }

        // The record is written after the rules, so a record failure returns with the rules
        // written but the session, history and draft still intact.
        val recordOutcome = artifacts.appendExplorationRecord(
            turns = turnsOf(),
            at = LocalDateTime.now(clock),
        )
        // SkippedDuplicate counts as success, so confirming the same conversation again still
        // completes and clears state.
        when (recordOutcome) {
            is AppendOutcome.Written ->
                out.add(RunEvent.ArtifactWritten(path = WorkspaceLayout.EXPLORATION_LOG, summary = "这次对话已记入勘探记录"))
            is AppendOutcome.SkippedDuplicate ->
                out.add(RunEvent.ArtifactWritten(path = WorkspaceLayout.EXPLORATION_LOG, summary = "这次对话已经存过了"))
            // 记录没写进去时不删会话存档、不清对话：这次对话不丢，提炼后可以再确认一次。
            is AppendOutcome.Failed ->
                return out + RunEvent.Failed("铁律已写入，但对话记录没写进去：${recordOutcome.reason}")
        }

        // Each rule becomes one profile entry under KEY_INSIGHT_SECTION; results other than
        // Written add no event and stop neither the loop nor the cleanup below.
        rules.forEachIndexed { i, r ->
            val insight = "铁律 ${i + 1}「${r.name}」：${r.definition}"
            val profileOutcome = artifacts.appendProfileEntry(KEY_INSIGHT_SECTION, "勘探", insight)
            if (profileOutcome is AppendOutcome.Written) out.add(RunEvent.ArtifactWritten(
                path = WorkspaceLayout.PROFILE, summary = "画像记下一条关键认知",
            ))
        }

        // Cleanup runs only after both the rules and the record succeeded, so the next start
        // begins a fresh conversation.
        sessions.delete(SESSION_ID)
        workspace.delete(WorkspaceLayout.EXPLORATION_STATE)
        history.clear(); pending = null; pendingRules = emptyList(); startedOn = null
        out.add(RunEvent.Completed("勘探完成，引力井就绪"))
        return out
    }

    private companion object {
        const val BOOTSTRAP = "开始勘探。请先问我第一个问题。"
        const val CONFIRM_ID = "exploration-rules"
        /**
         * Searched for by establishedOn as a line prefix in the iron rules file.
         */
        const val ESTABLISHED_LABEL = "> 确立时间："
        const val KEY_INSIGHT_SECTION = "关键认知"
        /**
         * Caps each answer summary in the state document at this many characters.
         */
        const val MAX_SUMMARY_CHARS = 80
        const val REFINE_HINT = "提炼"
        const val SESSION_ID = "exploration"
        /**
         * Written by stateMarkdown and read back by readStartedOn; changing it stops start dates
         * in existing state documents from being found.
         */
        const val STARTED_LABEL = "> 开始时间："
        const val TEMPLATE_PLACEHOLDER = "[名称]"

        val SNAPSHOT_FILES = listOf(WorkspaceLayout.IRON_RULES, WorkspaceLayout.PROFILE)
        val REFINE_PROMPT = "请把我们到目前为止的对话提炼成 1 到 3 条铁律。每条一行，格式为「名称：定义」，不要写其他内容。"
    }

    /** 把对话配对成（提问, 回答）轮次；未被回复的用户消息被丢弃。 */
    private fun turnsOf(): List<ExplorationTurn> = buildList {
        // Each assistant message is paired with the last user message before it; USER a, USER b,
        // ASSISTANT x gives one turn (b, x), and a trailing unanswered user message gives none.
        // The first pair carries BOOTSTRAP as its question.
        var asked: String? = null
        for (m in history) when (m.role) {
            LlmMessage.Role.USER -> asked = m.text
            LlmMessage.Role.ASSISTANT -> { asked?.let { add(ExplorationTurn(it, m.text)) }; asked = null }
        }
    }

    /** 保存会话存档，并写出状态文档。 */
    private suspend fun persistState() {
        // phase is always written empty, and updatedAt is epoch milliseconds from the injected
        // clock.
        sessions.save(SessionState(
            id = SESSION_ID, subsystem = id.name, messages = history.map {
                SessionMessage(if (it.role == LlmMessage.Role.USER) "user" else "assistant", it.text)
            }, phase = "", updatedAt = clock.millis(),
        ))
        // The state document is overwritten in full each time, not appended to.
        workspace.write(WorkspaceLayout.EXPLORATION_STATE, stateMarkdown())
    }

    /** 状态文档：起止日期、提问列表（每个回复的首个非空行）与回答摘要。 */
    private fun stateMarkdown(): String {
        // Falls back to today when no start date is known; in start, startedOn is set before
        // persistState runs.
        val started = startedOn ?: LocalDate.now(clock)
        val today = LocalDate.now(clock)
        // A question is the first non-blank line of an assistant reply; replies with no such line
        // are dropped, so this count can be lower than turnCount.
        val questions = history
            .filter { it.role == LlmMessage.Role.ASSISTANT }
            .map { m -> m.text.lineSequence().firstOrNull { !it.isBlank() }?.trim() ?: "" }
            .filter { it.isNotEmpty() }
        // BOOTSTRAP is excluded, and runs of whitespace collapse to one space before truncation,
        // so a two-line answer becomes one line and a 200-character answer keeps its first 80.
        val answers = history
            .filter { it.role == LlmMessage.Role.USER }
            .map { it.text.trim() }
            .filter { it != BOOTSTRAP }
            .map { Regex("\\s+").replace(it, " ").take(MAX_SUMMARY_CHARS) }
        return buildString {
            appendLine("# 勘探状态")
            appendLine()
            appendLine("$STARTED_LABEL$started")
            appendLine("> 最近更新：$today")
            appendLine("> 当前阶段：对话")
            appendLine("> 已问：${questions.size} 问")
            appendLine()
            appendLine("## 已问的问题")
            appendLine()
            questions.forEachIndexed { i, q -> appendLine("${i + 1}. $q") }
            appendLine()
            appendLine("## 回答摘要")
            appendLine()
            answers.forEachIndexed { i, a -> appendLine("${i + 1}. $a") }
        }
    }

    /**
     * The raw text goes to failedOutputs only when it is non-blank, and rawSavedAt holds what that
     * save returns; otherwise rawSavedAt is null.
     */
    private suspend fun failure(message: String, error: LlmError?, raw: String): RunEvent.Failed =
        RunEvent.Failed(message, error, partialText = raw,
            rawSavedAt = raw.takeIf { it.isNotBlank() }?.let { failedOutputs.save(it, "勘探") })

    /** 内存中没有对话时，从会话存档恢复（只恢复一次）。 */
    private suspend fun load() {
        // A non-empty in-memory history always takes precedence over the stored session.
        if (history.isNotEmpty()) return
        val session = sessions.load(SESSION_ID) ?: return
        if (session.messages.isEmpty()) return
        session.messages.forEach {
            // Any role other than user is read back as assistant.
            history.add(LlmMessage(
                if (it.role == "user") LlmMessage.Role.USER else LlmMessage.Role.ASSISTANT, it.text))
        }
        // The session store does not hold the start date, so it is recovered from the state
        // document.
        startedOn = readStartedOn()
    }

    /** 从状态文档读出起始日；读不到或解析失败时为 null。 */
    private suspend fun readStartedOn(): LocalDate? =
        workspace.read(WorkspaceLayout.EXPLORATION_STATE)
            ?.lineSequence()
            ?.firstOrNull { it.trimStart(*charArrayOf(' ', '\t', '\u3000')).startsWith(STARTED_LABEL) }
            ?.substringAfter(STARTED_LABEL)
            ?.trim()
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    /** 从画像文档读出铁律的确立日；读不到或解析失败时为 null。 */
    private suspend fun establishedOn(): LocalDate? =
        workspace.read(WorkspaceLayout.IRON_RULES)
            ?.lineSequence()
            ?.firstOrNull { it.trimStart(*charArrayOf(' ', '\t', '\u3000')).startsWith(ESTABLISHED_LABEL) }
            ?.substringAfter(ESTABLISHED_LABEL)
            ?.trim()
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
}
