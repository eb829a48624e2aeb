/*
 * Exercises SettingsViewModel as its Factory builds it from the app, against StandInRule with
 * onboarding off. The tests cover slot edits, storing and testing API keys, the streamed hello and
 * stopping it, the budget table, zip export, import with undo, and endpoint normalization. All
 * state is read by polling uiState through until(), which idles the main looper between checks and
 * fails after ten seconds showing the last state. The view model is created lazily in its own
 * ViewModelStore, which is cleared after each test.
 */
package com.callerix.gravitywell.feature.settings

import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callerix.gravitywell.StandIn
import com.callerix.gravitywell.StandInRule
import com.callerix.gravitywell.core.llm.Effort
import com.callerix.gravitywell.core.llm.EndpointNormalization
import com.callerix.gravitywell.core.llm.EndpointNormalizer
import com.callerix.gravitywell.core.llm.LlmProtocol
import com.callerix.gravitywell.core.prompt.PromptTier
import com.callerix.gravitywell.core.settings.EndpointSlot
import com.callerix.gravitywell.core.settings.EndpointSlot.DEEP
import com.callerix.gravitywell.core.skill.SubsystemId
import java.io.File
import java.net.ServerSocket
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The settings jobs through SettingsViewModel as its Factory builds it from GravityWellApp, against the stand-in. */
@RunWith(AndroidJUnit4::class)
class SettingsViewModelTest {
    @get:Rule val standIn = StandInRule(onboarded = false)
    /**
     * A getter, so standIn.app is read only when used, after the rule has set the app up.
     */
    private val app get() = standIn.app
    private val store = ViewModelStore()
    private val vm by lazy {
        val extras = MutableCreationExtras().apply { this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] = app }
        ViewModelProvider.create(store, SettingsViewModel.Factory, extras)[SettingsViewModel::class]
            // The page holds defaults until DataStore has delivered the stored settings.
            .also { until(it) { s -> s.settings.deep.rawUrl.isNotEmpty() } }
    }

    @After fun clear() = store.clear()

    /**
     * Defaults to vm, so the first call also creates the view model and waits for the stored
     * settings.
     */
    private fun until(model: SettingsViewModel = vm, done: (SettingsUiState) -> Boolean): SettingsUiState {
        val end = System.currentTimeMillis() + 10_000
        while (!done(model.uiState.value)) {
            check(System.currentTimeMillis() < end) { "timed out: ${model.uiState.value}" }
            idle()
        }
        return model.uiState.value
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }

    /** A document Uri as the system picker would hand it over, backed by a file. */
    private fun picked(name: String): Pair<Uri, File> {
        // Registers read and write streams for a content Uri on the shadow resolver, both backed
        // by one cache file, and returns the pair.
        val file = File(app.cacheDir, name)
        val uri = Uri.parse("content://picker.test/$name")
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        return uri to file
    }

    /**
     * Waits for any outcome and casts it to Failure, so an outcome of Models fails with a cast
     * error.
     */
    private fun failure() = until { it.testOutcome != null }.testOutcome as TestOutcome.Failure

    @Test
    fun editsEveryFieldOfEachSlotOnceSeparated() {
        // Separating the endpoints copies the deep config into quick and saves a key for quick as
        // well.
        vm.setSeparateEndpoints(true)
        val split = until { it.settings.separateEndpoints && EndpointSlot.QUICK in it.savedKeys }
        assertEquals(split.settings.deep, split.settings.quick)
        for (slot in EndpointSlot.entries) vm.editConfig(slot) {
            it.copy(protocol = LlmProtocol.OPENAI_COMPAT, model = "m-$slot", maxTokens = 1000, effort = Effort.HIGH,
                lockedTier = PromptTier.MINIMAL, maxTokensOverride = true)
        }
        // Each slot's model name carries its own slot, so both edits must have landed. The shown
        // settings must equal what the store holds.
        val shown = until { s -> EndpointSlot.entries.all { s.settings.configOf(it).model == "m-$it" } }.settings
        assertEquals(shown, runBlocking { app.container.settingsStore.settings.first() })
        assertEquals(Effort.HIGH to PromptTier.MINIMAL, shown.quick.effort to shown.quick.lockedTier)
    }

    @Test
    fun savesTheKeyListsTheModelsAndPicksOne() {
        // The key is removed first, so the test shows saveAndTest storing the drafted key with its
        // surrounding spaces trimmed.
        app.container.secretStore.setApiKey(DEEP, null)
        vm.editKeyDraft(DEEP, " ${StandIn.KEY} ")
        vm.saveAndTest(DEEP)
        val models = until { it.testOutcome != null }.testOutcome as TestOutcome.Models
        // The models come back in the order the server lists them.
        assertEquals(listOf(StandIn.ANTHROPIC_MODEL, StandIn.OPENAI_MODEL), models.models)
        assertEquals(StandIn.KEY, app.container.secretStore.apiKey(DEEP))
        // The keystore is out of reach here, so the key lives in memory and never in plain text on disk.
        assertTrue(File(app.filesDir.parentFile, "shared_prefs").walk().none { it.isFile && StandIn.KEY in it.readText() })
        vm.pickModel(DEEP, StandIn.OPENAI_MODEL)
        until { it.settings.deep.model == StandIn.OPENAI_MODEL }
    }

    @Test
    fun helloStreamsTheReplyAndCanBeStopped() {
        standIn.server.enqueue("你好")
        vm.sendHello(DEEP)
        val hello = until { !it.hello.running && it.hello.text.isNotEmpty() }.hello
        assertEquals(listOf("你好", StandIn.ANTHROPIC_MODEL), listOf(hello.text, hello.model))
        assertTrue(standIn.server.receivedBodies().last().contains("请只回复两个字：你好"))
        // Port 0 gives a free local port with a socket that accepts connections but never answers,
        // so the hello stays running until it is stopped.
        ServerSocket(0).use { silent ->
            vm.editConfig(DEEP) { it.copy(rawUrl = "https://127.0.0.1:${silent.localPort}") }
            until { it.settings.deep.rawUrl.endsWith("${silent.localPort}") }
            vm.sendHello(DEEP)
            assertTrue(vm.uiState.value.hello.running)
            vm.stopHello()
            // Several idle passes let the cancellation settle, after which hello is back to its
            // empty state for the slot.
            repeat(30) { idle() }
            assertEquals(HelloState(slot = DEEP), vm.uiState.value.hello)
        }
    }

    @Test
    fun clearsTheKeyAndThenRefusesToTestWithoutOne() {
        assertTrue(DEEP in vm.uiState.value.savedKeys)
        vm.clearKey(DEEP)
        assertNull(app.container.secretStore.apiKey(DEEP))
        vm.testConnection(DEEP)
        // Without a key, the test is refused with a message naming the API Key.
        assertTrue(failure().message.contains("API Key"))
    }

    @Test
    fun refusesPlainHttpAndAWrongKey() {
        vm.editConfig(DEEP) { it.copy(rawUrl = "http://127.0.0.1:1") }
        until { it.settings.deep.rawUrl.startsWith("http:") }
        vm.testConnection(DEEP)
        assertTrue(failure().message.contains("https://"))
        vm.editConfig(DEEP) { it.copy(rawUrl = standIn.server.baseUrl()) }
        // Editing the config clears the previous outcome, which is what this wait relies on.
        until { it.testOutcome == null && it.settings.deep.rawUrl.startsWith("https:") }
        vm.editKeyDraft(DEEP, "wrong-key")
        vm.testConnection(DEEP)
        // The server rejects the wrong key, and the failure message carries the 401 status.
        assertTrue(failure().message.contains("401"))
    }

    @Test
    fun budgetTableHasARowPerSubsystem() {
        val rows = until { it.budget.isNotEmpty() }.budget
        // One row per SubsystemId in entry order; the committee row lists 乔布斯 and 芒格 with nonzero
        // character counts.
        assertEquals(SubsystemId.entries, rows.map { it.subsystem })
        val committee = rows.single { it.subsystem == SubsystemId.COMMITTEE }
        assertEquals(listOf("乔布斯", "芒格"), committee.personaNames)
        assertTrue(committee.personaChars > 0 && committee.commonChars > 0)
    }

    @Test
    fun exportsTheWorkspaceToThePickedZipButNotAnEmptyOne() {
        val (uri, file) = picked("out.zip")
        vm.exportTo(uri)
        // An empty workspace cannot be exported. After scaffolding, three files plus the 运营日志/
        // directory entry are written.
        assertTrue(until { !it.transfer.running }.transfer.error!!.contains("没有可导出的文件"))
        runBlocking { app.container.data.initializer.scaffold() }
        vm.exportTo(uri)
        assertEquals("导出完成：写入 3 个文件", until { !it.transfer.running }.transfer.summary)
        val names = ZipFile(file).use { zip -> zip.entries().toList().map { it.name } }
        assertTrue(names.containsAll(listOf("铁律.md", "个人信息.md", "运营日志.md", "运营日志/")))
    }

    @Test
    fun importsThePickedZipThenUndoesIt() {
        runBlocking { app.container.data.initializer.scaffold() }
        val before = standIn.read("铁律.md")
        val (uri, file) = picked("in.zip")
        ZipOutputStream(file.outputStream()).use { zip ->
            for ((name, text) in listOf("引力井数据/铁律.md" to "导入的铁律", "笔记.md" to "新", "a.bin" to "x")) {
                zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry()
            }
        }
        vm.importFrom(uri)
        val imported = until { !it.transfer.running }.transfer
        assertEquals("导入完成：写入 2 个文件，忽略 1 个无关文件", imported.summary)
        assertTrue(imported.canUndo)
        assertEquals("导入的铁律", standIn.read("铁律.md"))
        vm.undoImport()
        assertTrue(until { !it.transfer.running }.transfer.summary!!.startsWith("已恢复"))
        // Undo puts the old 铁律.md back, removes the new 笔记.md and leaves the backups directory
        // empty.
        assertEquals(listOf(before, null), listOf(standIn.read("铁律.md"), standIn.read("笔记.md")))
        assertEquals(0, File(app.filesDir, "backups").list()!!.size)
        vm.dismissTransfer()
        // Dismissing resets the transfer state to its defaults.
        assertEquals(TransferState(), vm.uiState.value.transfer)
    }

    @Test
    fun endpointAddressesAreNormalized() {
        // Returns the chat URL when normalization is Valid and null otherwise.
        fun chat(raw: String) = (EndpointNormalizer.normalize(raw, LlmProtocol.ANTHROPIC) as? EndpointNormalization.Valid)?.chatUrl
        assertEquals("https://h.test/v1/messages", chat("h.test/v1/"))
        assertEquals("https://h.test/api/v1/messages", chat("https://h.test/api/v1/messages/count_tokens/"))
        assertNull(chat("ftp://h.test"))
    }
}
