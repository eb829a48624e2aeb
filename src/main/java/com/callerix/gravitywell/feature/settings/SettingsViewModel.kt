/*
 * Backs the settings screen by mirroring persisted settings into one SettingsUiState flow and
 * keeping API keys in the secret store, while the state records only which slots have a saved key.
 * Connection tests, the hello self-check and workspace export, import and undo run as
 * viewModelScope coroutines. A new test or hello cancels the previous job, while a new transfer is
 * ignored while one is running. Import first writes an automatic zip backup to backupDir, and
 * undoImport replays it, deleting it only after a clean restore.
 */
package com.callerix.gravitywell.feature.settings

import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.callerix.gravitywell.GravityWellApp
import com.callerix.gravitywell.core.di.SkillData
import com.callerix.gravitywell.core.llm.Effort
import com.callerix.gravitywell.core.llm.LlmClient
import com.callerix.gravitywell.core.llm.LlmError
import com.callerix.gravitywell.core.llm.LlmMessage
import com.callerix.gravitywell.core.llm.LlmRequest
import com.callerix.gravitywell.core.llm.LlmStreamEvent
import com.callerix.gravitywell.core.prompt.PromptBudgetCalculator
import com.callerix.gravitywell.core.settings.EndpointConfig
import com.callerix.gravitywell.core.settings.EndpointSlot
import com.callerix.gravitywell.core.settings.SecretStore
import com.callerix.gravitywell.core.settings.SettingsStore
import com.callerix.gravitywell.core.workspace.CopyReport
import com.callerix.gravitywell.core.workspace.Workspace
import com.callerix.gravitywell.core.workspace.WorkspaceArchive
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 设置页的状态：端点配置、密钥、连接测试与自检、数据导入导出。
 *
 * API 密钥单独存进 [SecretStore]；页面状态里只记哪些槽位已存。
 */
class SettingsViewModel(
    private val settingsStore: SettingsStore,
    private val secretStore: SecretStore,
    private val llmClient: LlmClient,
    private val dataProvider: suspend () -> SkillData,
    private val resolver: ContentResolver,
    private val backupDir: File,
    private val budgetCalculator: PromptBudgetCalculator,
) : ViewModel() {

    /** 迁移动作的输出：一份拷贝报告，加上(如有)导入前的自动备份文件名。 */
    private data class TransferOutcome(
        val report: CopyReport,
        val backup: String? = null,
    )

    /**
     * Single source of screen state; every write goes through update, which swaps in a modified
     * copy.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    /**
     * Hold the latest launched job so a new start or an explicit cancel can stop it.
     */
    private var testJob: Job? = null
    private var helloJob: Job? = null

    init {
        // 设置一有变化，页面跟着变。
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime, so edits made through settingsStore.update reach
            // the screen only through this collector.
            settingsStore.settings.collect { settings ->
                _uiState.update { it.copy(settings = settings) }
            }
        }
        // 只回填"是否已存"，不把已存的密钥放进页面状态。
        val saved = EndpointSlot.entries.filter { secretStore.apiKey(it) != null }.toSet()
        _uiState.update { it.copy(savedKeys = saved) }
        // 常驻上下文预算：量一次，随页面走；出错就不显示，不让异常炸页面。
        viewModelScope.launch {
            // On failure budget keeps the default from SettingsUiState().
            runCatching { budgetCalculator.calculate() }.onSuccess { budget ->
                _uiState.update { it.copy(budget = budget) }
            }
        }
    }

    // ---- 端点配置 ----

    /** 用 [transform] 改某槽位的配置，并清掉上次的测试结果。 */
    fun editConfig(slot: EndpointSlot, transform: (EndpointConfig) -> EndpointConfig) {
        viewModelScope.launch {
            // The transform runs on the stored config inside the update rather than a UI snapshot;
            // the old test result is dropped because it may describe a previous address or model.
            settingsStore.update { it.withConfig(slot, transform(it.configOf(slot))) }
            _uiState.update { it.copy(testOutcome = null) }
        }
    }

    /** 密钥输入框的草稿更新。 */
    fun editKeyDraft(slot: EndpointSlot, value: String) {
        // Adding the pair replaces any earlier draft for the same slot.
        _uiState.update { it.copy(keyDrafts = it.keyDrafts + (slot to value)) }
    }

    /**
     * Order matters: saveKey removes the draft, so testConnection falls back to the stored key,
     * which is the one just saved; with a blank draft nothing is saved and the old stored key is
     * tested.
     */
    fun saveAndTest(slot: EndpointSlot) {
        saveKey(slot)
        testConnection(slot)
    }

    fun setSeparateEndpoints(separate: Boolean) {
        viewModelScope.launch {
            if (separate) {
                // 刚拆开时，快速端点先沿用深度端点的配置和密钥。
                settingsStore.update { settings ->
                    if (!settings.separateEndpoints) {
                        // Copies deep into quick only on the switch from combined to separate; an
                        // already separate quick config is kept.
                        settings.copy(quick = settings.deep, separateEndpoints = true)
                    } else {
                        settings
                    }
                }
                val deepKey = secretStore.apiKey(EndpointSlot.DEEP)
                // Copied only when quick has no key of its own, so an existing quick key is never
                // overwritten.
                if (deepKey != null && secretStore.apiKey(EndpointSlot.QUICK) == null) {
                    secretStore.setApiKey(EndpointSlot.QUICK, deepKey)
                    _uiState.update { it.copy(savedKeys = it.savedKeys + EndpointSlot.QUICK) }
                }
            } else {
                // Turning separation off only clears the flag; the quick config and key stay
                // stored.
                settingsStore.update { it.copy(separateEndpoints = false) }
            }
            _uiState.update { it.copy(testOutcome = null) }
        }
    }

    // ---- 密钥 ----

    fun saveKey(slot: EndpointSlot) {
        // A draft that is empty after trimming saves nothing and leaves the draft in place.
        val draft = _uiState.value.keyDraftOf(slot).trim()
        if (draft.isEmpty()) return
        secretStore.setApiKey(slot, draft)
        _uiState.update {
            it.copy(keyDrafts = it.keyDrafts - slot, savedKeys = it.savedKeys + slot, testOutcome = null)
        }
    }

    fun clearKey(slot: EndpointSlot) {
        // Passing null removes the stored key; the slot's draft is discarded too.
        secretStore.setApiKey(slot, null)
        _uiState.update {
            it.copy(keyDrafts = it.keyDrafts - slot, savedKeys = it.savedKeys - slot, testOutcome = null)
        }
    }

    // ---- 测试与自检 ----

    /**
     * 拉模型列表：既验证地址与密钥，又拿到可选的模型。输入框里有草稿就用草稿，
     * 否则沿用已存的密钥。
     */
    fun testConnection(slot: EndpointSlot) {
        // Only one test runs at a time; the earlier job is cancelled before the new snapshot is
        // read.
        testJob?.cancel()
        val snapshot = _uiState.value
        // The key is the trimmed draft, else the stored key, else an empty string, which is still
        // passed to listModels.
        val config = snapshot.settings.configOf(slot)
        val key = snapshot.keyDraftOf(slot).trim()
            .ifBlank { secretStore.apiKey(slot).orEmpty() }

        // testing names the busy slot.
        _uiState.update { it.copy(testing = slot, testOutcome = null) }
        testJob = viewModelScope.launch {
            // An LlmError becomes a Failure carrying its message, or empty text when there is
            // none.
            val outcome = try {
                TestOutcome.Models(slot, llmClient.listModels(config, key))
            } catch (e: LlmError) {
                TestOutcome.Failure(slot, e.message.orEmpty())
            }
            // This line is skipped when the job is cancelled, which is why cancelTest clears
            // testing itself.
            _uiState.update { it.copy(testing = null, testOutcome = outcome) }
        }
    }

    fun cancelTest() {
        testJob?.cancel()
        // testOutcome is left untouched here, so it stays null from the start of the cancelled
        // test.
        _uiState.update { it.copy(testing = null) }
    }

    fun sendHello(slot: EndpointSlot) {
        // Same cancel-then-restart pattern as testConnection, on its own job.
        helloJob?.cancel()
        val snapshot = _uiState.value
        val config = snapshot.settings.configOf(slot)
        val key = snapshot.keyDraftOf(slot).trim()
            .ifBlank { secretStore.apiKey(slot).orEmpty() }
        // Fixed short prompt against the slot's configured model, capped at 64 tokens with low
        // effort.
        val request = LlmRequest(
            model = config.model,
            messages = listOf(LlmMessage(LlmMessage.Role.USER, HELLO_PROMPT)),
            maxTokens = HELLO_MAX_TOKENS,
            effort = Effort.LOW,
        )
        // A fresh HelloState wipes the previous text, model and error.
        _uiState.update { it.copy(hello = HelloState(slot = slot, running = true)) }
        helloJob = viewModelScope.launch {
            try {
                // Each event is applied inside update against the current hello, so deltas
                // accumulate in arrival order: "He" then "llo" yields "Hello". Events other than
                // TextDelta and Started leave the state unchanged.
                llmClient.stream(config, key, request).collect { event ->
                    _uiState.update {
                        val hello = it.hello
                        when (event) {
                            is LlmStreamEvent.TextDelta -> it.copy(hello = hello.copy(text = hello.text + event.text))
                            is LlmStreamEvent.Started -> it.copy(hello = hello.copy(model = event.model))
                            else -> it
                        }
                    }
                }
                // Reached only when the stream completes normally.
                _uiState.update { it.copy(hello = it.hello.copy(running = false)) }
            } catch (e: LlmError) {
                _uiState.update {
                    it.copy(hello = it.hello.copy(running = false, error = e.message.orEmpty()))
                }
            }
        }
    }

    fun stopHello() {
        helloJob?.cancel()
        // running is cleared here because a cancelled coroutine never reaches the normal
        // completion update.
        helloJob = null
        _uiState.update { it.copy(hello = it.hello.copy(running = false)) }
    }

    /** 从拉到的模型列表选一个：写进对应槽位的模型字段。 */
    fun pickModel(slot: EndpointSlot, model: String) = editConfig(slot) { it.copy(model = model) }

    // ---- 数据迁移：导出 / 导入 ----
    //
    // 都走系统文件选择器(SAF)：导出写到用户点选的位置；导入读用户点选的文件。

    fun exportTo(uri: Uri) {
        // Exceptions thrown inside the block become the error state built by transfer.
        transfer(TransferDirection.EXPORT) { data ->
            if (data.workspace.walk().isEmpty()) {
                // 空工作区不导出。
                throw IOException("这个数据目录还没初始化，没有可导出的文件")
            }
            // use closes the stream even when export throws.
            val report = openForWrite(uri).use { out ->
                WorkspaceArchive().export(data.workspace, out)
            }
            TransferOutcome(report = report)
        }
    }

    fun importFrom(uri: Uri) {
        transfer(TransferDirection.IMPORT) { data ->
            // 导入会覆盖，先备份当前数据，供撤销用。
            val backup = backupOf(data.workspace)
            // The backup is taken before the chosen file is opened. A null input stream is turned
            // into an IOException.
            val report = resolver.openInputStream(uri)?.use { input ->
                WorkspaceArchive().import(data.workspace, input, overwrite = true)
            } ?: throw IOException("系统没给出可读的文件")
            // A report with neither written nor failed entries means the file held no importable
            // data.
            if (report.written.isEmpty() && report.failed.isEmpty()) {
                // 既没写入也没失败：文件里没有可导入的数据。
                throw IOException("这个文件里没有可导入的数据")
            }
            TransferOutcome(report = report, backup = backup)
        }
    }

    /** 把上次导入覆盖掉的旧数据从备份开箱 — 清空再导入，等于原样还原。 */
    fun undoImport() {
        // Undo needs a recorded backup name and no transfer already running.
        val backupName = _uiState.value.transfer.backup ?: return
        if (_uiState.value.transfer.running) return
        // The backup name stays in state while restoring; only running and error change.
        _uiState.update { it.copy(transfer = it.transfer.copy(running = true, error = null)) }
        viewModelScope.launch {
            val finished = try {
                val backup = File(backupDir, backupName)
                if (!backup.isFile) throw IOException("备份文件已经不在了")
                val data = dataProvider()
                // 先扫空：覆盖导入只管"有"，管不到"多"。
                data.workspace.walk().forEach { data.workspace.delete(it) }
                // Replays the backup with overwrite onto the workspace that was just emptied.
                val report = backup.inputStream().use { input ->
                    WorkspaceArchive().import(data.workspace, input, overwrite = true)
                }
                // 只有恢复本身干净，才把备份销毁；否则留着备份，好让人重来。
                if (!report.isClean) {
                    // The first failure's reason becomes the message, and the catch below keeps
                    // backupName so the restore can be retried.
                    throw IOException(report.failed.first().second)
                }
                // The backup is deleted only after a clean restore.
                backup.delete()
                TransferState(
                    direction = TransferDirection.IMPORT,
                    summary = "已恢复到导入前的数据：${report.summary()}",
                )
            } catch (e: Exception) {
                // Failed restores keep the backup name so undo stays available.
                TransferState(
                    direction = TransferDirection.IMPORT,
                    error = "恢复失败：${e.message ?: "备份文件读不了"}",
                    backup = backupName,
                )
            }
            _uiState.update { it.copy(transfer = finished) }
        }
    }

    fun dismissTransfer() {
        // Resetting to a default TransferState also forgets the backup name, so undo is no longer
        // offered.
        _uiState.update { it.copy(transfer = TransferState()) }
    }

    private fun transfer(
        direction: TransferDirection,
        block: suspend (SkillData) -> TransferOutcome,
    ) {
        // A second transfer started while one is running is ignored.
        if (_uiState.value.transfer.running) return
        _uiState.update { it.copy(transfer = TransferState(direction = direction, running = true)) }
        viewModelScope.launch {
            val finished = try {
                // dataProvider is invoked per transfer, so each run gets the current SkillData.
                val outcome = block(dataProvider())
                // A partly failed run still reports its summary, with the first failed path and
                // reason shown as the error.
                TransferState(
                    direction = direction,
                    summary = "${direction.label}完成：${outcome.report.summary()}",
                    error = outcome.report.failed.firstOrNull()
                        ?.let { (path, reason) -> "$path 处理失败：$reason" },
                    backup = outcome.backup,
                )
            } catch (e: Exception) {
                // Any exception, including the IOExceptions thrown by the blocks, ends here with
                // no backup carried over.
                TransferState(
                    direction = direction,
                    error = "${direction.label}失败：${e.message ?: "读写不了这个文件"}",
                )
            }
            _uiState.update { it.copy(transfer = finished) }
        }
    }

    /**
     * 导入前的自动备份：把当前整棵工作区原样导出成一份 zip。只保留最近 [BACKUP_KEEP] 份。
     */
    private suspend fun backupOf(workspace: Workspace): String? {
        // An empty workspace gets no backup, so no undo is offered after that import.
        if (workspace.walk().isEmpty()) return null
        backupDir.mkdirs()
        // The stamp has one-second resolution; two imports in the same second reuse the name and
        // overwrite that file.
        val stamp = LocalDateTime.now().format(BACKUP_STAMP)
        val file = File(backupDir, "导入前-$stamp.zip")
        file.outputStream().use { WorkspaceArchive().export(workspace, it) }
        // Pruning counts every file in backupDir; with 6 files sorted newest first, drop(5) leaves
        // only the oldest, which is deleted.
        backupDir.listFiles()
            ?.filter { it.isFile }
            // "导入前-yyyyMMdd-HHmmss" 这种命名按时间序随字典序递增。
            ?.sortedByDescending { it.name }
            ?.drop(BACKUP_KEEP)
            ?.forEach { it.delete() }
        // Only the name is returned; undoImport rebuilds the path under backupDir.
        return file.name
    }

    /**
     * 先按 `"wt"`(截断覆盖)打开：导出的目标可能是已存在的文件，不截断会留下旧内容的
     * 尾巴。打不开再按普通模式要。
     */
    private fun openForWrite(uri: Uri): OutputStream =
        runCatching { resolver.openOutputStream(uri, "wt") }.getOrNull()
            ?: runCatching { resolver.openOutputStream(uri) }.getOrNull()
            ?: throw IOException("系统没给出可写的文件")

    /**
     * Fixed values for the self-check request and backup retention.
     */
    companion object {
        /** 自检发送的提示。 */
        private const val HELLO_PROMPT = "请只回复两个字：你好"

        /** 自检回复的 token 上限。 */
        private const val HELLO_MAX_TOKENS = 64

        /** 自动备份保留的份数。 */
        private const val BACKUP_KEEP = 5

        // Zero-padded fields make lexical order match time order, which the pruning sort relies
        // on.
        private val BACKUP_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

        // Builds the ViewModel from the application's container; the cast fails if the Application
        // is not GravityWellApp.
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
                    as GravityWellApp
                // dataProvider is a lambda, so container.data is read at each call rather than
                // once at construction.
                SettingsViewModel(
                    settingsStore = app.container.settingsStore,
                    secretStore = app.container.secretStore,
                    llmClient = app.container.llmClient,
                    dataProvider = { app.container.data },
                    resolver = app.contentResolver,
                    backupDir = File(app.filesDir, "backups"),
                    budgetCalculator = PromptBudgetCalculator(app.container.promptAssembler),
                )
            }
        }
    }
}
