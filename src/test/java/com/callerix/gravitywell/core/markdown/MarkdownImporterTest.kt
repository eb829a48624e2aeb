package com.callerix.gravitywell.core.markdown

import com.callerix.gravitywell.core.domain.well.MilestoneStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MarkdownImporterTest {
    /**
     * Negative remaining weeks, a two-line sentry and every optional section are filled in, so
     * each of them must survive the round trip unchanged.
     */
    private val doc = NavDocument(
        phaseName = "MVP 打磨", generatedAt = "2026-01-05 10:00", baseline = "2026-01-01 委员会 · 2026-01-04 雷达分析",
        totalWeeks = 8.0, spentWeeks = 10.0, remainingWeeks = -2.0, deadline = "2026-03-02",
        milestones = listOf(MilestoneDoc(1, "需求冻结", MilestoneStatus.DONE, 20), MilestoneDoc(2, "核心功能", MilestoneStatus.ACTIVE, 40)),
        focusText = "- 【手动】完成导出 — 本周", frozen = listOf("新平台"), sentry = "三天无提交\n或只在整理笔记",
        committee = CommitteeDoc("聚焦对了。", "最大风险是拖延。"),
        updates = listOf(UpdateDoc("2026-01-05 10:00", "首次生成", "先把导出做完")), todoPool = listOf("学日语 — 阶段外"),
    )

    @Test
    fun readsBackWhatTheExporterWrites() {
        val back = MarkdownImporter.parse(MarkdownExporter.render(doc))
        assertEquals(emptyList<String>(), back.warnings)
        assertEquals(doc, back.document)
    }

    @Test
    fun readsBackATodoPlacedIntoAMissingPool() {
        // Renders with an empty pool and then inserts one line under the pool anchor. The parse
        // must equal the original document with that single pool item.
        val text = insertUnderAnchor(MarkdownExporter.render(doc.copy(todoPool = emptyList())), MarkdownAnchors.POOL, "- 学日语 — 阶段外")
        assertEquals(doc, MarkdownImporter.parse(text).document)
    }

    @Test
    fun aDamagedFileWarnsInsteadOfFailing() {
        // Only the M2 row matches the milestone form. The other row, the unknown status and every
        // missing section each add a warning, and the status falls back to PENDING.
        val result = MarkdownImporter.parse("# 随便写的\n\n## 🏁 里程碑\n\n| 第一步 | 不知道 |\n| M2: 发布 | 什么 |\n")
        assertEquals(listOf(MilestoneDoc(2, "发布", MilestoneStatus.PENDING, 40)), result.document.milestones)
        listOf("当前阶段", "第一步", "什么", "委员判断", "时间窗口").forEach { w ->
            assertTrue(result.warnings.toString(), result.warnings.any { it.contains(w) })
        }
    }
}
