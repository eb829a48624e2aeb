/*
 * Drives one exploration chat as an immutable state flow that the UI observes. On creation it asks
 * the exploration data for a resumable session. If there is one, it waits for continueSession;
 * otherwise it launches an opening run with empty input. Each run (start, refine or confirm)
 * cancels the previous job and feeds RunEvents into handleEvent. handleEvent grows the assistant
 * bubble, counts turns, records receipts, and shows confirmations or failures. Streamed runs pass
 * through collect, while confirm returns a list that handle applies. The job and lastInput fields
 * are shared by all runs: job holds the single live run, and lastInput feeds retry.
 */
package com.callerix.gravitywell.feature.exploration

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.callerix.gravitywell.GravityWellApp
import com.callerix.gravitywell.core.di.SkillData
import com.callerix.gravitywell.core.session.Confirmation
import com.callerix.gravitywell.core.session.RunEvent
import com.callerix.gravitywell.core.session.UserInput

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Exploration 的 ViewModel。它做三件事：
 *
 *  1. **续接**：启动时先问 exploration 的 `resume()`，有则记下、等用户点「继续」
 *     （[continueSession]）再把聊天记录灌回；没有才往下开新题。
 *  2. **多轮**：[send] 起下一轮，直到 Agent 要确认（[answerConfirmation]）才落档。
 *  3. **取消与重来**：[cancel] 停下当前一轮；[restart] 丢弃草稿、清空聊天、重开一题。
 *
 * 这里只给出工厂与状态管理。
 */
class ExplorationViewModel(
    private val dataProvider: suspend () -> SkillData,
) : ViewModel() {

    /**
     * Every mutation goes through update, which applies its lambda to the current value, so
     * coroutines writing at the same time keep each other's changes.
     */
    private val _uiState = MutableStateFlow(ExplorationUiState())
    val uiState: StateFlow<ExplorationUiState> = _uiState.asStateFlow()

    /**
     * Replaced by each new run and set to null by cancel.
     */
    private var job: Job? = null
    /** 最近一次输入，失败后「重试」时复用。 */
    private var lastInput: UserInput? = null

    init {
        viewModelScope.launch { prepare() }
    }

    /**
     * 启动时查询可续接的探索：
     *
     * - 有 → 记下续接信息与轮数，等用户点「继续」；
     * - 没有或查询出错 → 直接 [openQuestion] 开新题。
     */
    private fun prepare() {
        viewModelScope.launch {
            // Any exception from dataProvider or resume() becomes null, so a failed lookup is
            // treated like having nothing to resume.
            val resume = runCatching { dataProvider().exploration.resume() }.getOrNull()
            if (resume != null) {
                _uiState.update {
                    it.copy(
                        loading = false,
                        resume = resume,
                        turns = resume.turns,
                        startedOn = resume.startedOn,
                    )
                }
                // No run starts on this path; after continueSession, the next run begins only when
                // the user sends.
                return@launch
            }
            _uiState.update { it.copy(loading = false) }
            openQuestion()
        }
    }

    /** 空输入开启首问。 */
    private fun openQuestion() = launchRun(UserInput(""), echoUser = false)

    /** 续接：把续接信息里的聊天记录摊开为气泡，并清掉续接信息。 */
    fun continueSession() {
        // Does nothing when no resume is pending, so repeated taps are ignored.
        val resume = _uiState.value.resume ?: return
        // Messages whose role is exactly "user" become user bubbles; every other role becomes an
        // assistant bubble.
        _uiState.update {
            it.copy(
                resume = null,
                turns = resume.turns,
                startedOn = resume.startedOn,
                bubbles = resume.messages.map { m -> ChatBubble(fromUser = m.role == "user", text = m.text) },
            )
        }
    }

    /** 重新开始：丢弃草稿、清空聊天、重开一题。 */
    fun restart() {
        viewModelScope.launch {
            // discard is awaited before the state is reset; if it throws, neither the reset nor
            // openQuestion runs.
            dataProvider().exploration.discard()
            _uiState.update {
                it.copy(
                    bubbles = emptyList(),
                    turns = 0,
                    startedOn = null,
                    resume = null,
                    receipts = emptyList(),
                    confirmation = null,
                    failure = null,
                    finished = false,
                    input = "",
                )
            }
            // Goes through launchRun, which cancels any run still in progress before opening the
            // new question.
            openQuestion()
        }
    }

    /**
     * Typing clears any failure on screen.
     */
    fun editInput(text: String) = _uiState.update { it.copy(input = text, failure = null) }

    /** 用户的回答。 */
    fun send() {
        val state = _uiState.value
        val text = state.input.trim()
        // A blank trimmed text, a live run, or a pending confirmation makes send a no-op; for
        // example, input "  " trims to "" and is dropped.
        if (text.isEmpty() || state.running || state.confirmation != null) return
        _uiState.update { it.copy(input = "") }
        launchRun(UserInput(text), echoUser = true)
    }

    /** 失败后重试：复用上次输入。 */
    fun retry() {
        // Before any run, lastInput is null and retry does nothing; after refine it holds "提炼", so
        // retry replays that text through launchRun.
        lastInput?.let { launchRun(it, echoUser = false) }
    }

    /** 精研：在已有对话之上再起一轮，消费 exploration 的 `refine()` 事件流。 */
    fun refine() {
        // Refine needs an existing conversation and no live run.
        if (_uiState.value.running || _uiState.value.bubbles.isEmpty()) return
        // 「重试」复用的输入改为提炼关键词，start 会把它转去 refine。
        lastInput = UserInput("提炼")
        job?.cancel()
        // Unlike launchRun, this adds no placeholder bubble, so Delta events only extend an
        // assistant bubble that is already last.
        _uiState.update { it.copy(running = true, receipts = emptyList(), failure = null) }
        job = viewModelScope.launch {
            collect(dataProvider().exploration.refine())
        }
    }

    /**
     * 确认式落库：用户点了本次 [Confirmation] 给的选项之一。点的是 `refine` 则不落档、
     * 转去 [refine]；否则把答复送回内核，出错时以一条 [RunEvent.Failed] 呈现。
     */
    fun answerConfirmation(optionKey: String) {
        // Without a pending confirmation there is nothing to answer.
        val id = _uiState.value.confirmation?.id ?: return
        if (optionKey == "refine") {
            // Clearing the confirmation first lets send work again once the refine run ends.
            _uiState.update { it.copy(confirmation = null) }
            refine()
            return
        }
        job?.cancel()
        _uiState.update { it.copy(running = true, confirmation = null) }
        job = viewModelScope.launch {
            // Exceptions from confirm become a single Failed event, so they reach the same failure
            // display as streamed runs.
            val events = runCatching {
                dataProvider().exploration
                    .confirm(Confirmation.Answer(id, optionKey))
            }.getOrElse { e ->
                listOf(RunEvent.Failed("写入失败：${e.message ?: "未知错误"}"))
            }
            handle(events)
            // running is cleared here, not in collect, because this path handles a list rather
            // than a flow.
            _uiState.update { it.copy(running = false) }
        }
    }

    /** 取消当前一轮。 */
    fun cancel() {
        // collect's finally skips the running update in a cancelled coroutine, so cancel must
        // clear running itself.
        job?.cancel()
        job = null
        _uiState.update { it.copy(running = false) }
    }

    fun dismissFailure() = _uiState.update { it.copy(failure = null) }

    /** 起一轮 start 并消费事件流；出错时改为发出一条 [RunEvent.Failed]。 */
    private fun launchRun(input: UserInput, echoUser: Boolean) {
        // Only one run is live at a time. Starting a new one cancels the old job, whose finally
        // then leaves running to the new run.
        job?.cancel()
        // Recorded before the run starts, so retry, and canRetry on any Failed event, see this
        // input.
        lastInput = input
        _uiState.update { state ->
            val bubbles = state.bubbles.toMutableList()
            // The opening question and retries add no user bubble; only send echoes the text.
            if (echoUser && input.text.isNotBlank()) bubbles += ChatBubble(fromUser = true, text = input.text)
            // An empty streaming placeholder that Delta events extend and Completed overwrites.
            bubbles += ChatBubble(fromUser = false, text = "", streaming = true)
            state.copy(bubbles = bubbles, running = true, receipts = emptyList(), failure = null)
        }
        job = viewModelScope.launch {
            // Only a failure to obtain the flow becomes a one-event Failed flow; exceptions thrown
            // while collecting are not caught here.
            val events = runCatching { dataProvider().exploration.start(input) }
                .getOrElse { e -> flow { emit(RunEvent.Failed("调用失败：${e.message ?: "未知错误"}")) } }
            collect(events)
        }
    }

    /** 消费一轮的事件流；无论成败，结束时都清掉 running（被取消的一轮除外）。 */
    private suspend fun collect(events: Flow<RunEvent>) {
        try {
            // The finally block clears running on normal end and on an exception. A cancelled run
            // leaves it to cancel() or to the run that replaced it.
            events.collect { handleEvent(it, counts = true) }
        } finally {
            if (currentCoroutineContext().isActive) _uiState.update { it.copy(running = false) }
        }
    }

    /**
     * 应用单个事件（snapshot + update，不可变状态）。counts 为真时，一轮完成才 +1 轮。
     */
    private fun handleEvent(event: RunEvent, counts: Boolean) {
        // counts is true for streamed runs (from collect) and false for list results (from
        // handle).
        when (event) {
            is RunEvent.Delta -> updateLastAssistant { it + event.text }
            is RunEvent.Completed -> _uiState.update { state ->
                val bubbles = state.bubbles.toMutableList()
                val lastIndex = bubbles.lastIndex
                // Example: the placeholder "" grows to "Hello" after deltas "Hel" and "lo";
                // Completed("Hello.") then overwrites it with the final text, and turns goes from
                // 2 to 3.
                if (lastIndex >= 0 && !bubbles[lastIndex].fromUser) {
                    bubbles[lastIndex] = ChatBubble(fromUser = false, text = event.text)
                } else {
                    // If the last bubble is the user's, the final text is appended as a new
                    // assistant bubble.
                    bubbles += ChatBubble(fromUser = false, text = event.text)
                }
                val turns = if (counts) state.turns + 1 else state.turns
                state.copy(
                    bubbles = bubbles,
                    turns = turns,
                )
            }
            is RunEvent.ArtifactWritten -> _uiState.update {
                // Receipts build up within one run and are emptied when the next run starts.
                it.copy(receipts = it.receipts + ExplorationReceipt(event.path, event.summary))
            }
            is RunEvent.NeedsConfirmation -> _uiState.update {
                // 去掉尚在流式中的助手占位气泡，再挂上确认。
                val last = it.bubbles.lastOrNull()
                // Only a still-streaming assistant placeholder is removed; a finished assistant
                // bubble stays.
                val trimmed = if (last != null && !last.fromUser && last.streaming) it.bubbles.dropLast(1) else it.bubbles
                it.copy(
                    bubbles = trimmed,
                    confirmation = event.confirmation,
                )
            }
            is RunEvent.Failed -> _uiState.update { state ->
                val failure = ExplorationFailure(
                    message = event.message,
                    rawSavedAt = event.rawSavedAt,
                    canRetry = lastInput != null,
                )
                val last = state.bubbles.lastOrNull()
                // A run that fails mid-stream loses its partial assistant text along with the
                // placeholder.
                val trimmed = if (last != null && !last.fromUser && last.streaming) state.bubbles.dropLast(1) else state.bubbles
                state.copy(bubbles = trimmed, failure = failure)
            }
        }
    }

    /** 应用到最后一条助手气泡（流式累积）。 */
    private fun updateLastAssistant(transform: (String) -> String) {
        _uiState.update { state ->
            val bubbles = state.bubbles.toMutableList()
            val lastIndex = bubbles.lastIndex
            // A delta that arrives while the last bubble is the user's is dropped, and the state
            // is returned unchanged.
            if (lastIndex >= 0 && !bubbles[lastIndex].fromUser) {
                bubbles[lastIndex] = bubbles[lastIndex].copy(text = transform(bubbles[lastIndex].text))
                state.copy(bubbles = bubbles)
            } else {
                state
            }
        }
    }

    /** 把返回的 `List<RunEvent>`（非流式变体）灌入状态。 */
    internal fun handle(events: List<RunEvent>) {
        // Events are applied in list order, each in its own update.
        for (event in events) {
            // Here Completed always appends a new bubble and sets finished; other events go
            // through handleEvent with counts false, so turns stay as they are.
            when (event) {
                is RunEvent.Completed -> _uiState.update { state ->
                    // 非流式路径不计轮数，只标记已完成。
                    state.copy(
                        bubbles = state.bubbles + ChatBubble(fromUser = false, text = event.text),
                        finished = true,
                    )
                }
                else -> handleEvent(event, counts = false)
            }
        }
    }

    companion object {
        const val HINT_AFTER = 7

        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // If the application object is not a GravityWellApp, the cast throws
                // ClassCastException.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as GravityWellApp
                // The lambda reads container.data on every call rather than once at construction.
                ExplorationViewModel(dataProvider = { app.container.data })
            }
        }
    }
}
