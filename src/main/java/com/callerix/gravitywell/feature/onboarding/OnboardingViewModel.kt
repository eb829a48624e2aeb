/*
 * Drives a step-by-step onboarding questionnaire and exposes its progress as one state flow. On
 * creation it prepares the data directory. Every step goes through advance, which records a
 * non-blank answer when asked, marks onboarding done in settings after the final question, and
 * then moves the step counter forward. The step only advances after a successful write or when
 * nothing needs writing.
 */
package com.callerix.gravitywell.feature.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.callerix.gravitywell.GravityWellApp
import com.callerix.gravitywell.core.di.SkillData
import com.callerix.gravitywell.core.markdown.AppendOutcome
import com.callerix.gravitywell.core.onboarding.OnboardingQuestion
import com.callerix.gravitywell.core.settings.SettingsStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 首次使用向导。[prepare] 确保数据目录骨架存在；每一步把回答交给工作区初始化器记下，最后一步把设置里的
 * 向导完成标记置 true。
 */
class OnboardingViewModel(
    private val settingsStore: SettingsStore,
    private val dataProvider: suspend () -> SkillData,
) : ViewModel() {

    /**
     * This is the single source of UI state. Every change goes through update, so fields not named
     * in copy are kept.
     */
    private val _uiState = MutableStateFlow(OnboardingUiState())
    val uiState: StateFlow<OnboardingUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch { prepare() }
    }

    /**
     * Sets busy while scaffolding runs. A failure clears ready and puts the exception message,
     * or a fallback text, into error.
     */
    private suspend fun prepare() {
        _uiState.update { it.copy(busy = true, error = null) }
        try {
            dataProvider().initializer.scaffold()
            _uiState.update { it.copy(ready = true, busy = false) }
        } catch (e: Exception) {
            _uiState.update {
                it.copy(
                    ready = false, busy = false,
                    error = "初始化失败：${e.message ?: "读写不了数据目录"}",
                )
            }
        }
    }

    fun editAnswer(text: String) {
        _uiState.update { it.copy(answer = text) }
    }

    fun next() = advance(recordAnswer = true)

    fun skip() = advance(recordAnswer = false)

    /**
     * The question, step and answer come from a snapshot taken before the coroutine starts, so
     * edits made while loading do not change what gets saved.
     */
    private fun advance(recordAnswer: Boolean) {
        val state = _uiState.value
        val question = state.question ?: return
        // With three questions, step 2 gives 2 + 1 >= 3, so that answer is the last one.
        val isLast = state.step + 1 >= OnboardingQuestion.ALL.size
        val answer = state.answer.trim()
        _uiState.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            // A blank or whitespace-only answer is never written, even through next.
            if (recordAnswer && answer.isNotEmpty()) {
                val outcome = try {
                    dataProvider().initializer.recordAnswer(question, answer)
                } catch (t: Throwable) {
                    AppendOutcome.Failed(t.message ?: "写入失败")
                }
                // On a failed write the step, answer and finished stay as they were, so the same
                // question is shown again for another try.
                if (outcome is AppendOutcome.Failed) {
                    _uiState.update { it.copy(busy = false, error = "这一题没存上：${outcome.reason}") }
                    return@launch
                }
            }
            if (isLast) {
                runCatching {
                    settingsStore.update { it.copy(onboardingCompleted = true) }
                }
                // 写设置失败也照样往下走，不让界面卡在 busy 上。
            }
            // Increments from the current step rather than the snapshot and clears the draft
            // answer.
            _uiState.update {
                it.copy(step = it.step + 1, answer = "", busy = false, finished = isLast)
            }
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // dataProvider reads container.data on each call rather than once at creation.
                val app = this[APPLICATION_KEY] as GravityWellApp
                OnboardingViewModel(
                    settingsStore = app.container.settingsStore,
                    dataProvider = { app.container.data },
                )
            }
        }
    }
}
