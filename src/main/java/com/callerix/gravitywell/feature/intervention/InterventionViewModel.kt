/*
 * Backs a form where the user names a mode and adds optional context, then streams a run's events
 * into one StateFlow that the UI observes. submit trims and checks the mode, joins it with the
 * context into one text, and passes it to launchRun. launchRun cancels any earlier job, clears the
 * previous result, and collects events from the intervention that dataProvider returns. lastInput
 * keeps the last submitted input so retry can replay it, and cancel and reset both stop the job,
 * with reset clearing everything except mode and context.
 */
package com.callerix.gravitywell.feature.intervention

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.callerix.gravitywell.GravityWellApp
import com.callerix.gravitywell.core.di.SkillData
import com.callerix.gravitywell.core.session.RunEvent
import com.callerix.gravitywell.core.session.UserInput
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

class InterventionViewModel(
    private val dataProvider: suspend () -> SkillData
) : ViewModel() {
    private val _uiState = MutableStateFlow(InterventionUiState())
    val uiState: StateFlow<InterventionUiState> = _uiState.asStateFlow()
    private var lastInput: UserInput? = null
    private var job: Job? = null

    // Only fills the mode while the field is still blank and no run is active.
    fun prefillMode(mode: String?) {
        // Null and whitespace-only values become empty and are ignored.
        val cleaned = mode?.trim().orEmpty()
        if (cleaned.isEmpty()) return
        _uiState.update { if (it.mode.isBlank() && !it.running) it.copy(mode = cleaned) else it }
    }

    /**
     * Editing the mode clears any failure, so the missing-mode message goes away once the user
     * types; editing the context leaves the failure in place.
     */
    fun editMode(value: String) { _uiState.update { it.copy(mode = value, failure = null) } }
    fun editContext(value: String) { _uiState.update { it.copy(context = value) } }

    fun submit() {
        val state = _uiState.value
        val mode = state.mode.trim()
        if (mode.isEmpty()) {
            _uiState.update { it.copy(failure = InterventionFailure("先说说你陷入了什么状态。", null, false)) }
            return
        }
        val context = state.context.trim()
        // With mode "A" and context "B" the text is the fixed prefix, then "A", the separator and
        // "B"; with an empty context it ends after "A".
        val text = buildString {
            append("我陷入了")
            append(mode)
            if (context.isNotEmpty()) {
                append("，")
                append(context)
            }
        }
        launchRun(UserInput(text = text, mode = mode))
    }

    /**
     * Does nothing until a first submit has set lastInput.
     */
    fun retry() { lastInput?.let(::launchRun) }
    fun cancel() { job?.cancel(); job = null; _uiState.update { it.copy(running = false) } }
    fun reset() { job?.cancel(); job = null; _uiState.update { InterventionUiState(mode = it.mode, context = it.context) } }

    private fun launchRun(input: UserInput) {
        // Cancelling first keeps a single collector writing to the state; the old job's isActive
        // is false, so its finally block leaves running untouched.
        job?.cancel()
        lastInput = input
        _uiState.update { it.copy(running = true, output = "", receipts = emptyList(), failure = null, finished = false) }
        job = viewModelScope.launch {
            try {
                // Delta chunks are appended, while Completed replaces the output with the full
                // text. Failed keeps the existing output when the partial text is blank.
                dataProvider().intervention.start(input).collect { event ->
                    when (event) {
                        is RunEvent.Delta -> _uiState.update { it.copy(output = it.output + event.text) }
                        is RunEvent.Completed -> _uiState.update { it.copy(output = event.text, finished = true) }
                        is RunEvent.ArtifactWritten -> _uiState.update { it.copy(receipts = it.receipts + InterventionReceipt(event.path, event.summary)) }
                        is RunEvent.Failed -> _uiState.update {
                            it.copy(
                                failure = InterventionFailure(event.message, event.rawSavedAt),
                                output = event.partialText.ifBlank { it.output }
                            )
                        }
                        is RunEvent.NeedsConfirmation -> Unit
                    }
                }
            } catch (cancellation: CancellationException) {
                // A cancelled run is not a failure.
                throw cancellation
            } catch (exception: Exception) {
                // Any other exception ends the run as a failure carrying its message, or a fixed
                // fallback when the message is null.
                _uiState.update { it.copy(failure = InterventionFailure("写入数据目录失败：${exception.message ?: "未知错误"}")) }
            } finally {
                // A cancelled run leaves running alone: cancel() and reset() clear it, and a retry's
                // new run is still going.
                if (isActive) _uiState.update { it.copy(running = false) }
            }
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The cast throws ClassCastException if the application is not a GravityWellApp.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as GravityWellApp
                // The lambda defers reading container.data until a run actually starts.
                InterventionViewModel { app.container.data }
            }
        }
    }
}
