/*
 * Drives the committee screen: it reads the saved roster and meeting state from the SkillData that
 * dataProvider supplies, lets the user pick two personas plus a named third view, and runs meeting
 * steps as flows of RunEvent. All screen state sits in one MutableStateFlow that every method
 * changes through update and copy, so the UI only observes uiState. Meeting actions go through the
 * private launch, which allows one run at a time, keeps the action for retry, folds each event
 * into the state and then re-reads the committee state in applyRunState. Roster saving and
 * confirmation answers run in their own coroutines and never set running.
 */
package com.callerix.gravitywell.feature.committee

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.callerix.gravitywell.GravityWellApp
import com.callerix.gravitywell.core.di.SkillData
import com.callerix.gravitywell.core.markdown.AppendOutcome
import com.callerix.gravitywell.core.markdown.CommitteePersona
import com.callerix.gravitywell.core.markdown.CommitteeRoster
import com.callerix.gravitywell.core.session.Confirmation
import com.callerix.gravitywell.core.session.FailureKind
import com.callerix.gravitywell.core.session.RunEvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * dataProvider is a suspend function called again for every operation, not once, so each run works
 * on whatever SkillData it returns at that moment.
 */
class CommitteeViewModel(private val dataProvider: suspend () -> SkillData) : ViewModel() {
    private val _uiState = MutableStateFlow(CommitteeUiState())
    val uiState: StateFlow<CommitteeUiState> = _uiState.asStateFlow()
    /**
     * The coroutine of the current launch run; cancel and the next launch cancel it through this
     * reference.
     */
    private var job: Job? = null
    /**
     * The action last passed to launch, kept so retry can rerun the same flow; while it is null,
     * retry does nothing.
     */
    private var lastAction: ((SkillData) -> Flow<RunEvent>)? = null

    init {
        // Runs at construction so the first state shown comes from stored data rather than only
        // from the CommitteeUiState defaults.
        refresh()
    }

    /** 读回会议状态和已存的阵容；没有阵容时进入选人。 */
    fun refresh() {
        viewModelScope.launch {
            try {
                val data = dataProvider()
                data.committee.restore()
                // The roster from loadRoster wins; the one held in the meeting state is used only
                // when loadRoster returns null.
                val roster = data.committee.loadRoster() ?: data.committee.state().roster
                val state = data.committee.state()
                // savedRoster and editingRoster are always opposite here: a ready roster opens the
                // summary, while a null or unready one opens the picker with JOBS, MUNGER and
                // empty trusted fields as defaults.
                _uiState.update {
                    it.copy(
                        loading = false,
                        roster = roster,
                        savedRoster = roster?.ready == true,
                        editingRoster = roster?.ready != true,
                        first = roster?.firstPersona ?: CommitteePersona.JOBS,
                        second = roster?.secondPersona ?: CommitteePersona.MUNGER,
                        trustedName = roster?.trustedName ?: "",
                        trustedMaterial = roster?.trustedMaterial ?: "",
                        started = state.started,
                        finished = state.finished,
                        number = state.number,
                        date = state.date,
                        topics = state.topics,
                        nextIndex = state.nextIndex,
                        warnings = state.lastWarnings,
                        meetingText = state.meetingText,
                        confirmation = data.committee.pendingConfirmation(),
                    )
                }
            } catch (exception: Exception) {
                // A read error ends loading but leaves every other field as it was; a null
                // exception message falls back to the fixed text.
                _uiState.update {
                    it.copy(
                        loading = false,
                        failure = CommitteeFailure("读取数据目录失败：${exception.message ?: "未知错误"}"),
                    )
                }
            }
        }
    }

    /** 选人。第三视角的名字在保存时必填。 */
    fun editFirst(persona: CommitteePersona) = _uiState.update { it.copy(first = persona, failure = null) }
    /**
     * Each edit clears failure, so a validation message goes away as soon as the user changes a
     * field.
     */
    fun editSecond(persona: CommitteePersona) = _uiState.update { it.copy(second = persona, failure = null) }
    fun editTrustedName(name: String) = _uiState.update { it.copy(trustedName = name, failure = null) }
    fun editTrustedMaterial(material: String) = _uiState.update { it.copy(trustedMaterial = material, failure = null) }

    /** 重新选人。 */
    fun editRoster() = _uiState.update { it.copy(editingRoster = true, failure = null) }

    /** 保存阵容；和已存的一条相同时由机制跳过。 */
    fun saveRoster() {
        val s = _uiState.value
        // The blank-name check comes first, so a blank name with two equal personas reports only
        // the name; a name of spaces counts as blank.
        if (s.trustedName.isBlank()) {
            _uiState.update {
                it.copy(
                    failure = CommitteeFailure(
                        message = "第三视角还缺一个名字。",
                        canRetry = false,
                        needsRoster = true,
                    ),
                )
            }
            return
        }
        // Compares the enum values, so picking JOBS for both slots is refused before anything is
        // written.
        if (s.first == s.second) {
            _uiState.update {
                it.copy(
                    failure = CommitteeFailure(
                        message = "技能 1 与技能 2 需要是不同的人格。",
                        canRetry = false,
                        needsRoster = true,
                    ),
                )
            }
            return
        }
        // Trimming happens after the blank check, so a name typed as "  A " is saved as "A".
        val roster = CommitteeRoster(
            first = s.first.key,
            second = s.second.key,
            trustedName = s.trustedName.trim(),
            trustedMaterial = s.trustedMaterial.trim(),
        )
        // Runs outside launch, so running stays false and this save can overlap a meeting run.
        viewModelScope.launch {
            try {
                when (val outcome = dataProvider().committee.saveRoster(roster)) {
                    // A duplicate counts as saved; notices is replaced by this single line rather
                    // than appended to.
                    AppendOutcome.Written,
                    AppendOutcome.SkippedDuplicate ->
                        _uiState.update {
                            it.copy(
                                roster = roster,
                                savedRoster = true,
                                editingRoster = false,
                                notices = listOf("阵容已保存。"),
                                failure = null,
                            )
                        }
                    is AppendOutcome.Failed ->
                        _uiState.update {
                            // Only the message is set, so canRetry and the other flags keep the
                            // CommitteeFailure defaults and the picker stays open.
                            it.copy(
                                failure = CommitteeFailure(
                                    message = "阵容没写进去：${outcome.reason}",
                                ),
                            )
                        }
                }
            } catch (exception: Exception) {
                _uiState.update {
                    it.copy(failure = CommitteeFailure("阵容没写进去：${exception.message ?: "未知错误"}"))
                }
            }
        }
    }

    /** 开会。没保存阵容或会已开始时不动作。 */
    fun startMeeting() {
        val s = _uiState.value
        // Both guards read the current snapshot; launch itself also refuses while a run is going.
        if (!s.savedRoster) return
        if (s.started) return
        launch { it.committee.startMeeting() }
    }

    /** 再开一场。运行中不动作。 */
    fun newMeeting() {
        // Unlike startMeeting, this skips the started and savedRoster checks, so it can call
        // startMeeting again after a meeting has begun or finished.
        if (_uiState.value.running) return
        launch { it.committee.startMeeting() }
    }

    /** 讨论下一个议题。 */
    fun nextTopic() = launch { it.committee.nextTopic() }

    /** 重跑当前议题。 */
    fun retryTopic() = launch { it.committee.retryTopic() }

    /** 保存会议。 */
    fun saveMeeting() = launch { it.committee.saveMeeting() }

    /**
     * Reruns the remembered action with fresh SkillData; launch ignores it while a run is going.
     */
    fun retry() {
        val action = lastAction ?: return
        launch(action)
    }

    fun cancel() {
        // Cancelling the job still runs its finally block, which syncs state when data was already
        // obtained and resets running.
        job?.cancel()
        job = null
        // running is cleared at once, without waiting for the job's finally block, so a new launch
        // is not refused in the meantime.
        _uiState.update {
            it.copy(
                running = false,
                liveText = "",
            )
        }
        // Re-reads the roster and meeting state from storage so the screen matches what the
        // committee kept after the stopped run.
        refresh()
    }

    /** 清掉当前的失败提示。 */
    fun dismissFailure() {
        _uiState.update { it.copy(failure = null) }
    }

    /** 把所选选项作为当前确认的答复提交；有失败时保留确认。 */
    fun confirmIron(optionKey: String) {
        // Does nothing when no confirmation is pending; the answer pairs the pending id with the
        // chosen option key.
        val pending = _uiState.value.confirmation ?: return
        viewModelScope.launch {
            try {
                val events = dataProvider().committee.confirm(Confirmation.Answer(pending.id, optionKey))
                // A failed answer keeps the confirmation open so it can be answered again. The
                // success notice is added only when the rules were written and no Failed event came;
                // a card left over from an earlier meeting writes nothing.
                var failed = false
                // Receipts from earlier runs stay and new ones are appended; if several Failed
                // events come, the last message is the one shown.
                for (event in events) {
                    when (event) {
                        is RunEvent.ArtifactWritten ->
                            _uiState.update {
                                it.copy(
                                    receipts = it.receipts + CommitteeReceipt(event.path, event.summary),
                                )
                            }
                        is RunEvent.Failed -> {
                            failed = true
                            _uiState.update {
                                it.copy(
                                    failure = CommitteeFailure(
                                        message = event.message,
                                        rawSavedAt = event.rawSavedAt,
                                    ),
                                )
                            }
                        }
                        else -> Unit
                    }
                }
                // For example, a single ArtifactWritten adds the notice and clears the
                // confirmation; no events clear it without a notice; ArtifactWritten followed by
                // Failed adds no notice and keeps the card.
                _uiState.update {
                    it.copy(
                        notices = if (failed || events.none { e -> e is RunEvent.ArtifactWritten }) it.notices else it.notices + "铁律已按委员会的建议更新",
                        confirmation = if (failed) it.confirmation else null,
                    )
                }
            } catch (exception: Exception) {
                // An exception leaves confirmation untouched, so the card can be answered again.
                _uiState.update {
                    it.copy(failure = CommitteeFailure("铁律没写进去：${exception.message ?: "未知错误"}"))
                }
            }
        }
    }

    /** 跑一次机制动作并把事件流写进界面状态；结束后无论成败都同步一次机制状态。 */
    private fun launch(action: (SkillData) -> Flow<RunEvent>) {
        // A call during a run returns before lastAction changes, so retry keeps pointing at the
        // running action.
        if (_uiState.value.running) return
        job?.cancel()
        // Stored before the run starts, so retry repeats even an action that fails.
        lastAction = action
        // Output of the previous run is cleared and running is set synchronously, before the
        // coroutine starts, so a second tap is refused by the check above.
        _uiState.update {
            it.copy(
                running = true,
                liveText = "",
                warnings = emptyList(),
                receipts = emptyList(),
                notices = emptyList(),
                failure = null,
            )
        }
        job = viewModelScope.launch {
            // Kept outside try so finally can sync state only when dataProvider succeeded; if it
            // throws, only running is reset.
            var data: SkillData? = null
            try {
                data = dataProvider()
                // Delta text accumulates in liveText until Completed clears it; NeedsConfirmation
                // replaces the current card.
                action(data).collect { event ->
                    when (event) {
                        is RunEvent.Delta -> _uiState.update { it.copy(liveText = it.liveText + event.text) }
                        is RunEvent.Completed -> _uiState.update { it.copy(liveText = "") }
                        is RunEvent.ArtifactWritten -> _uiState.update {
                            it.copy(
                                receipts = it.receipts + CommitteeReceipt(event.path, event.summary),
                            )
                        }
                        is RunEvent.NeedsConfirmation ->
                            _uiState.update { it.copy(confirmation = event.confirmation) }
                        is RunEvent.Failed -> _uiState.update {
                            // OUTPUT failures are retryable; a PRECONDITION failure whose message
                            // contains "铁律" sets needsExploration, and one containing "阵容" sets
                            // needsRoster, both if both appear. A blank partialText keeps the
                            // streamed liveText.
                            it.copy(
                                failure = CommitteeFailure(
                                    message = event.message,
                                    rawSavedAt = event.rawSavedAt,
                                    canRetry = event.kind == FailureKind.OUTPUT,
                                    needsExploration = event.kind == FailureKind.PRECONDITION && event.message.contains("铁律"),
                                    needsRoster = event.kind == FailureKind.PRECONDITION && event.message.contains("阵容"),
                                ),
                                liveText = event.partialText.ifBlank { it.liveText },
                            )
                        }
                    }
                }
            } catch (exception: CancellationException) {
                // Rethrown so the coroutine really stops; the finally block still runs.
                throw exception
            } catch (exception: Exception) {
                _uiState.update { it.copy(failure = CommitteeFailure("运行没跑完：${exception.message ?: "未知错误"}")) }
            } finally {
                // State is synced before running turns false, so observers see the meeting fields
                // updated when the run ends.
                data?.let(::applyRunState)
                _uiState.update { it.copy(running = false) }
            }
        }
    }

    /**
     * Merges the committee state into the screen: roster and confirmation fall back to current
     * values, savedRoster can only turn on here, and a started meeting closes the picker; all
     * meeting fields are overwritten.
     */
    private fun applyRunState(data: SkillData) {
        val state = data.committee.state()
        _uiState.update {
            it.copy(
                roster = state.roster ?: it.roster,
                savedRoster = state.roster?.ready == true || it.savedRoster,
                editingRoster = if (state.started) false else it.editingRoster,
                started = state.started,
                finished = state.finished,
                number = state.number,
                date = state.date,
                topics = state.topics,
                nextIndex = state.nextIndex,
                warnings = state.lastWarnings,
                meetingText = state.meetingText,
                // 没有新确认就保持原样。
                confirmation = data.committee.pendingConfirmation() ?: it.confirmation,
            )
        }
    }

    companion object {
        /**
         * Builds the view model from the application, which must be a GravityWellApp or the cast
         * throws; container.data is read on every dataProvider call, not once at creation.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as GravityWellApp
                CommitteeViewModel { application.container.data }
            }
        }
    }
}
