/*
 * Keeps the home screen's state in one StateFlow. refresh fills it by reading workspace files and
 * settings through injected suspend providers, then works out whether onboarding is done. Typed
 * input is routed to an Intent by a router built with the current initialized flag. The UI reads
 * pendingIntent and then calls consumeIntent so the same intent is not handled twice.
 */
package com.callerix.gravitywell.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.callerix.gravitywell.GravityWellApp
import com.callerix.gravitywell.core.di.SkillData
import com.callerix.gravitywell.core.intent.Intent
import com.callerix.gravitywell.core.intent.IntentRouter
import com.callerix.gravitywell.core.onboarding.WorkspaceInitializer
import com.callerix.gravitywell.core.settings.AppSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(
    private val dataProvider: suspend () -> SkillData,
    private val settingsProvider: suspend () -> AppSettings,
    private val routerFactory: (initialized: Boolean) -> IntentRouter = { IntentRouter(it) },
) : ViewModel() {

    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()
    // Makes sure onboarding is offered at most once per view model instance, even when refresh
    // runs again.
    private var onboardingShown = false

    fun refresh() {
        viewModelScope.launch {
            // Any exception from either provider or from a workspace read ends up here. The check
            // is then marked done but uninitialized, with the failure text (or a fallback) in
            // message, so shouldOpenOnboarding can return true afterwards.
            runCatching {
                readStatus()
            }.onFailure { failure ->
                _uiState.update {
                    it.copy(
                        checked = true,
                        initialized = false,
                        message = "读不了数据目录：${failure.message ?: "未知错误"}",
                    )
                }
            }
        }
    }

    private suspend fun readStatus(): SkillData {
        val skillData = dataProvider()
        val settings = settingsProvider()
        // Takes the first rule heading that no longer contains the bracketed placeholder and
        // strips the leading "## ", so "## 铁律 X " becomes "铁律 X". The result is null if the file
        // is missing or only placeholder headings remain.
        val firstRule = skillData.workspace.read("铁律.md")
                        ?.lineSequence()
                        ?.firstOrNull { it.startsWith("## 铁律") && "[名称]" !in it }
                        ?.removePrefix("## ")
                        ?.trim()
        val profile = skillData.workspace.read("个人信息.md").orEmpty()
        // Profile entries are the lines starting with a full-width opening parenthesis.
        val entries = profile.lineSequence().count { it.startsWith("（") }
        val initialized = WorkspaceInitializer.isInitialized(
            settings.onboardingCompleted,
            entries,
            firstRule,
        )
        // The last listed name, without .md, becomes lastLog, so which log is shown depends on the
        // order that list returns.
        val logs = skillData.workspace.list("运营日志")
        _uiState.update {
            it.copy(
                checked = true,
                initialized = initialized,
                firstRule = firstRule,
                profileEntries = entries,
                lastLog = logs.lastOrNull()?.removeSuffix(".md"),
            )
        }
        return skillData
    }

    fun shouldOpenOnboarding(): Boolean {
        val state = _uiState.value
        // Returns false until a check has finished, once the workspace is initialized, or after
        // the first true.
        if (!state.checked || state.initialized || onboardingShown) return false
        onboardingShown = true
        return true
    }

    fun editInput(text: String) {
        _uiState.update { it.copy(input = text, message = null) }
    }

    fun routeInput() {
        val state = _uiState.value
        val raw = state.input.trim()
        // Blank or whitespace-only input is ignored and the field is left unchanged.
        if (raw.isEmpty()) return

        // The router is rebuilt on each call so it always sees the latest initialized flag.
        val intent = routerFactory(state.initialized).route(raw)
        // The input is cleared and the intent stored even when messageFor gives null. Only intents
        // the screen answers with text get a message.
        _uiState.update {
            it.copy(
                input = "",
                pendingIntent = intent,
                message = messageFor(intent),
            )
        }
    }

    fun consumeIntent() {
        _uiState.update { it.copy(pendingIntent = null) }
    }

    fun dismissMessage() {
        _uiState.update { it.copy(message = null) }
    }

    // This when is an exhaustive expression, so adding an Intent subtype forces a decision here.
    private fun messageFor(intent: Intent): String? = when (intent) {
        is Intent.Open -> null
        is Intent.Intervention -> null
        Intent.Initialize -> null
        Intent.Home -> "已经在首页了。"
        is Intent.AddTodo -> "待办归位要等执行之井接上（R2）。"
        Intent.Quit -> "这是你自己的 App，没有需要退出的地方。"
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The providers are lambdas, so container data and the first emitted settings are
                // fetched on every refresh rather than once at construction.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as GravityWellApp
                HomeViewModel(
                    dataProvider = { app.container.data },
                    settingsProvider = { app.container.settingsStore.settings.first() },
                )
            }
        }
    }
}
