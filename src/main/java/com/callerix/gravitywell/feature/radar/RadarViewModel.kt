/*
 * Backs a radar screen where the user writes diary text and starts a run whose streamed events are
 * folded into one RadarUiState exposed as a StateFlow. submit and retry both go through launch,
 * which keeps at most one job alive by cancelling the previous one before starting the next. The
 * last submitted text is kept so retry can run it again until reset clears it. Because a cancelled
 * run's finally block leaves running untouched, cancel and reset clear that flag themselves.
 */
package com.callerix.gravitywell.feature.radar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.callerix.gravitywell.GravityWellApp
import com.callerix.gravitywell.core.di.SkillData
import com.callerix.gravitywell.core.session.FailureKind
import com.callerix.gravitywell.core.session.RunEvent
import com.callerix.gravitywell.core.session.UserInput
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * dataProvider is a suspend call made inside each run, so errors it throws surface as a failure
 * state rather than a crash.
 */
class RadarViewModel(
    private val dataProvider: suspend () -> SkillData,
) : ViewModel() {

    private val _uiState = MutableStateFlow(RadarUiState())
    val uiState: StateFlow<RadarUiState> = _uiState.asStateFlow()

    private var job: Job? = null
    /**
     * Trimmed text of the most recent run; null before the first submit and after reset, which
     * makes retry do nothing.
     */
    private var lastDiary: String? = null

    /**
     * Typing hides a stale failure but does not stop a run in progress.
     */
    fun editDiary(text: String) = _uiState.update { it.copy(diary = text, failure = null) }

    fun submit() {
        val diary = _uiState.value.diary.trim()
        // Whitespace-only text such as "  " trims to empty and is ignored, as is any submit while
        // a run is active.
        if (diary.isEmpty() || _uiState.value.running) return
        launch(diary)
    }

    fun retry() {
        // Unlike submit, this does not check running; launch cancels any active job first.
        val diary = lastDiary ?: return
        launch(diary)
    }

    /** 协作取消：取消进行中的 Job。 */
    fun cancel() {
        job?.cancel()
        job = null
        // Output, receipts and failure stay, so partial text remains visible after a cancel.
        _uiState.update { it.copy(running = false) }
    }

    fun reset() {
        job?.cancel()
        job = null
        lastDiary = null
        // Restores every default, including the diary text.
        _uiState.update { RadarUiState() }
    }

    private fun launch(diary: String) {
        // The old job's finally then sees it is inactive, so it cannot clear running for this new
        // run.
        job?.cancel()
        lastDiary = diary
        _uiState.update {
            it.copy(running = true, output = "", receipts = emptyList(),
                    failure = null, finished = false)
        }
        job = viewModelScope.launch {
            try {
                // Delta appends text, ArtifactWritten adds a receipt, and Completed replaces
                // output with the final text. Failed keeps the streamed output when partialText is
                // blank, and only OUTPUT failures allow retry.
                dataProvider().radar.start(UserInput(diary)).collect { event ->
                    when (event) {
                        is RunEvent.Delta ->
                            _uiState.update { s -> s.copy(output = s.output + event.text) }
                        is RunEvent.ArtifactWritten ->
                            _uiState.update { s ->
                                s.copy(receipts = s.receipts +
                                        RadarReceipt(event.path, event.summary))
                            }
                        is RunEvent.Completed ->
                            _uiState.update { s -> s.copy(output = event.text, finished = true) }
                        is RunEvent.Failed ->
                            _uiState.update { s ->
                                s.copy(
                                    output = event.partialText.ifBlank { s.output },
                                    failure = RadarFailure(
                                        message = event.message,
                                        rawSavedAt = event.rawSavedAt,
                                        canRetry = event.kind == FailureKind.OUTPUT,
                                        needsExploration = event.kind == FailureKind.PRECONDITION,
                                    ),
                                )
                            }
                        is RunEvent.NeedsConfirmation -> Unit
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the coroutine instead of being shown as an error.
                throw e
            } catch (e: Exception) {
                // dataProvider() 或 start() 抛出时：显式失败态，不崩溃。
                _uiState.update {
                    it.copy(failure = RadarFailure("写入数据目录失败：${e.message ?: "未知错误"}"))
                }
            } finally {
                // Runs on completion, failure and exception. A cancelled run leaves running alone:
                // cancel() and reset() clear it themselves, and a retry's new run is still going.
                if (isActive) _uiState.update { s -> s.copy(running = false) }
            }
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The cast throws if the application is not a GravityWellApp.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
                        as GravityWellApp
                RadarViewModel(dataProvider = { app.container.data })
            }
        }
    }
}
