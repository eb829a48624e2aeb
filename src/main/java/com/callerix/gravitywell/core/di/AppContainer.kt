/*
 * Builds and holds the app's shared services by hand, each created once on first access. Settings,
 * secrets and the model client feed a ModelGateway that looks up configuration and API keys per
 * slot at call time. The data bundle wires one workspace, artifact store and snapshot builder into
 * all five run objects, so they share state and storage. Sessions, failed outputs and the ledger
 * live under app-private filesDir, and a SAF workspace is only produced on request by safFolder.
 */
package com.callerix.gravitywell.core.di

import android.content.Context
import android.net.Uri
import com.callerix.gravitywell.core.llm.LlmClient
import com.callerix.gravitywell.core.llm.LlmTransport
import com.callerix.gravitywell.core.markdown.AppendLedger
import com.callerix.gravitywell.core.markdown.ArtifactStore
import com.callerix.gravitywell.core.onboarding.WorkspaceInitializer
import com.callerix.gravitywell.core.prompt.PromptAssembler
import com.callerix.gravitywell.core.prompt.SnapshotBuilder
import com.callerix.gravitywell.core.session.CommitteeRun
import com.callerix.gravitywell.core.session.ExecutionRun
import com.callerix.gravitywell.core.session.ExplorationRun
import com.callerix.gravitywell.core.session.FailedOutputStore
import com.callerix.gravitywell.core.session.InterventionRun
import com.callerix.gravitywell.core.session.ModelGateway
import com.callerix.gravitywell.core.session.RadarRun
import com.callerix.gravitywell.core.session.SessionStore
import com.callerix.gravitywell.core.settings.EncryptedSecretStore
import com.callerix.gravitywell.core.settings.SecretStore
import com.callerix.gravitywell.core.settings.SettingsStore
import com.callerix.gravitywell.core.skill.SkillAssetRegistry
import com.callerix.gravitywell.core.workspace.LocalWorkspace
import com.callerix.gravitywell.core.workspace.SafWorkspace
import com.callerix.gravitywell.core.workspace.Workspace
import com.callerix.gravitywell.feature.execution.BoardHtmlExporter
import java.io.File
import kotlinx.coroutines.flow.first

// Manual dependency container; every dependency is created lazily on first use.
class AppContainer(context: Context) {
    /**
     * Holds the application context, not the one passed in, so a long-lived container does not
     * keep an activity alive.
     */
    private val appContext = context.applicationContext

    val settingsStore: SettingsStore by lazy { SettingsStore(appContext) }
    val secretStore: SecretStore by lazy { EncryptedSecretStore(appContext) }

    val llmClient: LlmClient by lazy { LlmClient(LlmTransport()) }

    val skillAssets: SkillAssetRegistry by lazy { SkillAssetRegistry(appContext.assets) }
    val promptAssembler: PromptAssembler by lazy { PromptAssembler(skillAssets) }

    /**
     * Sessions and failed outputs stay in app-private storage whatever workspace the user picks.
     */
    val sessionStore: SessionStore by lazy { SessionStore(File(appContext.filesDir, "sessions")) }
    val failedOutputs: FailedOutputStore by lazy { FailedOutputStore(File(appContext.filesDir, "failed")) }

    /**
     * Both lambdas read the settings flow's current value with first() on every call and map the
     * slot through effectiveSlot, so setting changes reach the next request without rebuilding the
     * gateway.
     */
    val modelGateway: ModelGateway by lazy {
        ModelGateway(
            client = llmClient,
            configOf = { slot ->
                val settings = settingsStore.settings.first()
                settings.configOf(settings.effectiveSlot(slot))
            },
            keyOf = { slot ->
                val settings = settingsStore.settings.first()
                secretStore.apiKey(settings.effectiveSlot(slot))
            }
        )
    }

    // The default workspace lives in app-private storage.
    val workspace: Workspace by lazy { LocalWorkspace(File(appContext.filesDir, "引力井数据")) }

    /**
     * Always built over the lazy local workspace, not one from safFolder, and the single ledger,
     * artifact store and snapshot builder created here are shared by every run.
     */
    val data: SkillData by lazy {
        // The ledger sits beside the workspace in filesDir, not inside it.
        val ledger = AppendLedger(File(appContext.filesDir, "ledger"))
        val artifacts = ArtifactStore(workspace, ledger)
        val snapshots = SnapshotBuilder(workspace)
        val initializer = WorkspaceInitializer(workspace, skillAssets, artifacts)
        SkillData(
            workspace = workspace,
            artifacts = artifacts,
            snapshots = snapshots,
            initializer = initializer,
            exploration = ExplorationRun(modelGateway, promptAssembler, snapshots, artifacts, failedOutputs, sessionStore, workspace),
            radar = RadarRun(modelGateway, promptAssembler, snapshots, artifacts, failedOutputs, workspace),
            intervention = InterventionRun(modelGateway, promptAssembler, snapshots, artifacts, failedOutputs),
            committee = CommitteeRun(modelGateway, promptAssembler, snapshots, artifacts, failedOutputs, workspace, sessionStore),
            execution = ExecutionRun(modelGateway, promptAssembler, snapshots, artifacts, failedOutputs, workspace),
            boardHtml = BoardHtmlExporter(skillAssets)
        )
    }

    /** Workspace backed by a user-picked SAF document tree. */
    fun safFolder(treeUri: Uri): Workspace = SafWorkspace(appContext, treeUri)
}
