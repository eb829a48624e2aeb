package com.callerix.gravitywell.feature.execution

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.callerix.gravitywell.GravityWellApp
import com.callerix.gravitywell.core.di.SkillData
import com.callerix.gravitywell.core.markdown.AppendOutcome
import com.callerix.gravitywell.core.markdown.MarkdownImporter
import com.callerix.gravitywell.core.session.Confirmation
import com.callerix.gravitywell.core.session.FailureKind
import com.callerix.gravitywell.core.session.RunEvent
import com.callerix.gravitywell.core.session.analyzeTodoEvents
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update

/**
 * dataProvider is a suspend lambda called again at the start of every action, so each run asks it
 * for the current SkillData rather than keeping one captured instance.
 */
class ExecutionViewModel(
    private val dataProvider: suspend () -> SkillData,
) : ViewModel() {

    /**
     * All screen state lives in this one flow; every change goes through update, which applies the
     * copy atomically against the latest value.
     */
    private val _uiState = MutableStateFlow(ExecutionUiState())
    val uiState: StateFlow<ExecutionUiState> = _uiState.asStateFlow()

    // 两条链路分开管：导航图生成和 todo 接自动调度各跑各的
    private var job: Job? = null
    /**
     * Both analyzeTodo and confirmPlacement store their coroutine here, so starting a new analysis
     * cancels a confirmation write still in flight.
     */
    private var todoJob: Job? = null
    // 上一次的备注——给「再生成一版」原样重放用的
    private var lastHint: String = ""
    // 失败卡「再试一次」重放的动作：生成、导出、分析、落点，最近跑的是哪个就重放哪个
    private var retryAction: () -> Unit = { generate(force = true, lastHint) }

    /**
     * Runs once on construction, so the board shows as soon as the screen opens.
     */
    init {
        // 进页面先读一次：有图就直接渲染，没图留空
        refresh()
    }

    /** 重读数据目录刷新屏上的图 */
    fun refresh() {
        viewModelScope.launch {
            try {
                reloadBoard()
            } catch (e: Exception) {
                // A failed read still ends the loading state, so the screen shows the error
                // instead of waiting forever.
                _uiState.update {
                    it.copy(loading = false, failure = ExecutionFailure("读取数据目录失败：${e.message ?: "未知错误"}"))
                }
            }
        }
    }

    /** 生成入口。force=true 是「再生成一版」。 */
    fun generate(force: Boolean, hint: String = "") {
        // A second tap while a generation is running is ignored outright, not queued.
        if (_uiState.value.generating) return
        job?.cancel()
        lastHint = hint
        // The lambda reads lastHint when it is invoked, so retry uses whichever hint was stored
        // last.
        retryAction = { generate(force = true, lastHint) }
        // 进入生成中；notices、failure、receipts 清空——每次运行只呈现本次结果
        _uiState.update {
            it.copy(generating = true, notices = emptyList(), failure = null, receipts = emptyList())
        }
        job = viewModelScope.launch {
            // Failed events are held here and published only after the stream ends, together with
            // the notices; if several arrive, the last one wins.
            var failure: ExecutionFailure? = null
            try {
                val data = dataProvider()
                data.execution.generate(force = force, hint = hint).collect { event ->
                    when (event) {
                        is RunEvent.Completed -> {
                            // The finished markdown replaces the board and its warnings; loading
                            // is cleared too in case the initial read has not finished.
                            val parsed = MarkdownImporter.parse(event.text)
                            _uiState.update {
                                it.copy(
                                    board = parsed.document,
                                    importWarnings = parsed.warnings,
                                    loading = false,
                                )
                            }
                        }
                        // 每条写入回执攒好原样展示
                        is RunEvent.ArtifactWritten -> _uiState.update {
                            // Receipts accumulate across events and are only emptied when a new
                            // generation starts.
                            it.copy(receipts = it.receipts + ExecutionReceipt(event.path, event.summary))
                        }
                        is RunEvent.Failed -> failure = ExecutionFailure(
                            message = event.message,
                            rawSavedAt = event.rawSavedAt,
                            canRetry = event.kind == FailureKind.OUTPUT,
                            needsExploration = event.kind == FailureKind.PRECONDITION,
                        )
                        is RunEvent.Delta, is RunEvent.NeedsConfirmation -> Unit
                    }
                }
                // 跑完后再取本次运行的 notices
                val notices = data.execution.lastNotices
                _uiState.update { it.copy(notices = notices, failure = failure) }
            } catch (e: Exception) {
                // 意料外的写文件失败不能把「正在生成」的 spinner 永远卡住
                _uiState.update { it.copy(failure = ExecutionFailure("写入数据目录失败：${e.message ?: "未知错误"}")) }
            } finally {
                // Runs on success, error or cancellation alike, so the generating flag always
                // drops.
                _uiState.update { it.copy(generating = false) }
            }
        }
    }

    /** 「再试一次」：重放失败的动作；生成时是 force 生成，原样重放上一次备注 */
    fun retry() = retryAction()

    /** 「导出 HTML」：现场渲染看板 HTML 并写进数据目录 */
    fun exportHtml() {
        if (_uiState.value.exporting) return
        // A method reference, so retry re-enters exportHtml with its exporting guard.
        retryAction = ::exportHtml
        _uiState.update { it.copy(exporting = true, failure = null) }
        viewModelScope.launch {
            try {
                val data = dataProvider()
                // Renders from a fresh load rather than from uiState.board, so the export
                // matches what is on disk.
                val loaded = data.execution.load()
                // With nothing saved on disk there is nothing to render; retry is turned off
                // because repeating would hit the same empty result.
                if (loaded == null) {
                    // 没图可导——带个提醒
                    _uiState.update {
                        it.copy(failure = ExecutionFailure("还没有导航图，先生成一张再导出。", canRetry = false))
                    }
                } else {
                    val html = data.boardHtml.render(loaded.document.toWellBoardUiState())
                    // Written adds a receipt, Failed shows a retryable error, and SkippedDuplicate
                    // changes nothing on screen.
                    when (val outcome = data.artifacts.writeBoardHtml(html)) {
                        is AppendOutcome.Written -> _uiState.update {
                            it.copy(
                                receipts = it.receipts + ExecutionReceipt(
                                    "执行看板.html",
                                    "看板已导出，可以直接用浏览器打开",
                                ),
                            )
                        }
                        is AppendOutcome.Failed -> _uiState.update {
                            it.copy(failure = ExecutionFailure("看板没导出来：${outcome.reason}", canRetry = true))
                        }
                        is AppendOutcome.SkippedDuplicate -> Unit
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    // Thrown errors from loading, rendering or writing end up here and stay
                    // retryable.
                    it.copy(failure = ExecutionFailure("看板没导出来：${e.message ?: "未知错误"}", canRetry = true))
                }
            } finally {
                _uiState.update { it.copy(exporting = false) }
            }
        }
    }

    // ---- todo 接自动调度 ----

    fun editTodo(text: String) = _uiState.update { it.copy(todoText = text) }

    /** 分析一条新 todo：skill 提议落点 → NeedsConfirmation 暂停 → 预览卡。 */
    fun analyzeTodo() {
        val todo = _uiState.value.todoText.trim()
        if (todo.isEmpty() || _uiState.value.analyzingTodo) return
        retryAction = ::analyzeTodo
        todoJob?.cancel()
        // Clearing the old analysis and confirmation first keeps a stale preview card from staying
        // next to the new run.
        _uiState.update { it.copy(failure = null, analyzingTodo = true, analysis = null, confirmation = null) }
        todoJob = viewModelScope.launch {
            try {
                val execution = dataProvider().execution
                // The flow builder lets analyzeTodoEvents emit straight into this collector.
                // Collection ends at the NeedsConfirmation pause, and the answer comes back later
                // through confirmPlacement.
                flow { execution.analyzeTodoEvents(todo, this) }.collect { event ->
                    when (event) {
                        is RunEvent.NeedsConfirmation -> {
                            // 快照和选项同批亮相
                            _uiState.update {
                                // pendingAnalysis is read when the confirmation event arrives, so
                                // the snapshot and its options land in the same state update.
                                it.copy(
                                    analysis = execution.pendingAnalysis(),
                                    confirmation = event.confirmation,
                                )
                            }
                        }
                        is RunEvent.Failed -> _uiState.update {
                            // Unlike generate, the failure is shown right away rather than after
                            // the stream ends.
                            it.copy(
                                failure = ExecutionFailure(
                                    message = event.message,
                                    rawSavedAt = event.rawSavedAt,
                                    canRetry = event.kind == FailureKind.OUTPUT,
                                    needsExploration = event.kind == FailureKind.PRECONDITION,
                                ),
                            )
                        }
                        else -> Unit
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(failure = ExecutionFailure("分析没跑完：${e.message ?: "未知错误"}"))
                }
            } finally {
                _uiState.update { it.copy(analyzingTodo = false) }
            }
        }
    }

    /**
     * 用户点确认：提交所选落点；
     * 写成功再清 todo 并重读图，失败落错误条
     */
    fun confirmPlacement(optionKey: String) {
        // Without a pending confirmation card there is no id to answer, so the tap does nothing.
        val confirmation = _uiState.value.confirmation ?: return
        // The retry closure captures the chosen option, so it resubmits the same key.
        retryAction = { confirmPlacement(optionKey) }
        todoJob = viewModelScope.launch {
            try {
                // confirm hands back a finished sequence of events, which is walked in order
                // instead of being collected as a flow.
                val events = dataProvider().execution.confirm(
                    Confirmation.Answer(id = confirmation.id, optionKey = optionKey),
                )
                // Set by any ArtifactWritten event; a run can both write and report a failure, and
                // then both the receipt and the error appear.
                var written = false
                for (event in events) {
                    when (event) {
                        is RunEvent.ArtifactWritten -> {
                            written = true
                            _uiState.update {
                                it.copy(receipts = it.receipts + ExecutionReceipt(event.path, event.summary))
                            }
                        }
                        is RunEvent.Failed -> _uiState.update {
                            // needsExploration keeps its default here; only retry is
                            // offered after a failed write.
                            it.copy(
                                failure = ExecutionFailure(
                                    message = event.message,
                                    rawSavedAt = event.rawSavedAt,
                                    canRetry = true, // 失败时仍可再试
                                ),
                            )
                        }
                        else -> Unit
                    }
                }
                if (written) {
                    _uiState.update { it.copy(todoText = "", analysis = null, confirmation = null) }
                    reloadBoard()
                }
            } catch (e: CancellationException) {
                // Cancelled by a new analysis: no write-failure message over the new one's state.
                throw e
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(failure = ExecutionFailure("没写进去：${e.message ?: "未知错误"}"))
                }
            }
        }
    }

    /** 不是这个区——丢掉当前建议和确认卡 */
    fun cancelTodo() = _uiState.update { it.copy(analysis = null, confirmation = null) }

    /** 重读导航图刷新 UI 状态 */
    private suspend fun reloadBoard() {
        // Exceptions are not caught here; they surface in the calling action's catch block.
        val result = dataProvider().execution.load()
        // A null load clears both the board and the warnings.
        _uiState.update {
            it.copy(
                board = result?.document,
                importWarnings = result?.warnings ?: emptyList(),
                loading = false,
            )
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The Application comes from the creation extras and must be a GravityWellApp.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as GravityWellApp
                // The lambda reads container.data on every call, in line with how the view model
                // re-fetches its data per action.
                ExecutionViewModel(dataProvider = { app.container.data })
            }
        }
    }
}
