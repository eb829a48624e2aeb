/*
 * Bundles the workspace-bound services that AppContainer creates together: workspace, artifact
 * store, snapshot builder, initializer, five runs and the board HTML exporter.
 */
package com.callerix.gravitywell.core.di

import com.callerix.gravitywell.core.markdown.ArtifactStore
import com.callerix.gravitywell.core.onboarding.WorkspaceInitializer
import com.callerix.gravitywell.core.prompt.SnapshotBuilder
import com.callerix.gravitywell.core.session.CommitteeRun
import com.callerix.gravitywell.core.session.ExecutionRun
import com.callerix.gravitywell.core.session.ExplorationRun
import com.callerix.gravitywell.core.session.InterventionRun
import com.callerix.gravitywell.core.session.RadarRun
import com.callerix.gravitywell.core.workspace.Workspace
import com.callerix.gravitywell.feature.execution.BoardHtmlExporter

/**
 * Only holds references, since all wiring, including the shared gateway and failed-output store,
 * happens in AppContainer.data, and the read-only properties fix the set once it is built.
 */
class SkillData(
    val workspace: Workspace,
    val artifacts: ArtifactStore,
    val snapshots: SnapshotBuilder,
    val initializer: WorkspaceInitializer,
    val exploration: ExplorationRun,
    val radar: RadarRun,
    val intervention: InterventionRun,
    val committee: CommitteeRun,
    val execution: ExecutionRun,
    val boardHtml: BoardHtmlExporter
)
