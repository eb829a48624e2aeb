/*
 * Checks that ArtifactStore.appendLogIndexRow adds the row rendered by
 * MarkdownRenderer.logIndexRow right after the last existing row of the log index table, with each
 * row ending in a newline.
 */
package com.callerix.gravitywell.core.markdown

import com.callerix.gravitywell.core.workspace.LocalWorkspace
import com.callerix.gravitywell.core.workspace.WorkspaceLayout
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ArtifactStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun theNextDayRowFollowsTheEarlierRow() = runBlocking {
        val workspace = LocalWorkspace(tmp.newFolder("ws"))
        // The workspace and the ledger live in separate temporary folders, which the rule deletes
        // after the test.
        val store = ArtifactStore(workspace, AppendLedger(tmp.newFolder("ledger")))
        // A table heading line, a column row and a separator line; the rows follow directly after
        // them.
        val header = "# 运营日志索引\n| 日期 | 覆盖时段 | 文件 |\n|---|---|---|\n"
        val first = MarkdownRenderer.logIndexRow(LocalDate.of(2026, 12, 15), "本周一到周二")
        workspace.write(WorkspaceLayout.LOG_INDEX, "$header$first\n")
        store.appendLogIndexRow(LocalDate.of(2026, 12, 16), "本周一到周三")
        val next = MarkdownRenderer.logIndexRow(LocalDate.of(2026, 12, 16), "本周一到周三")
        assertEquals("$header$first\n$next\n", workspace.read(WorkspaceLayout.LOG_INDEX))
    }
}
