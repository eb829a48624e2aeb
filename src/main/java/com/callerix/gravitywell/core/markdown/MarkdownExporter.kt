/*
 * Turns a NavDocument into a fixed Markdown layout. buildBlocks gathers one string per section in
 * output order, render joins them with a blank line and adds one final LF, and renderBytes encodes
 * that text as UTF-8. No block builder ends in LF, so the joins alone decide the spacing. Nothing
 * is stored between calls.
 */
package com.callerix.gravitywell.core.markdown

import kotlin.math.roundToInt

/**
 * 主导航文档的确定性 Markdown 导出。
 */
object MarkdownExporter {

    /**
     * Blocks A, B, C come out as "A\n\nB\n\nC\n". A block that ended in its own LF would add an
     * extra blank line.
     */
    fun render(doc: NavDocument): String =
        buildBlocks(doc).joinToString(separator = LF + LF) + LF

    fun renderBytes(doc: NavDocument): ByteArray = render(doc).toByteArray(Charsets.UTF_8)

    private fun buildBlocks(doc: NavDocument): List<String> {
        val blocks = ArrayList<String>()
        blocks.add("# 执行之井")
        blocks.add(headerBlock(doc))
        blocks.add("---")
        blocks.add(phaseBlock(doc))
        blocks.add(milestoneBlock(doc))
        blocks.add(bodyBlock(MarkdownAnchors.FOCUS, doc.focusText))
        // Each frozen item becomes a "- " bullet. An empty list gives a blank body, so only the
        // anchor is written.
        blocks.add(bodyBlock(MarkdownAnchors.FROZEN, doc.frozen.joinToString("\n") { "- $it" }))
        if (doc.todoPool.isNotEmpty()) {
            blocks.add(bodyBlock(MarkdownAnchors.POOL, doc.todoPool.joinToString("\n") { "- $it" }))
        }
        blocks.add(bodyBlock(MarkdownAnchors.SENTRY, doc.sentry))
        blocks.add(bodyBlock(MarkdownAnchors.COMMITTEE, committeeBody(doc.committee)))
        blocks.add("---")
        blocks.add(updateBlock(doc))
        return blocks
    }

    private fun headerBlock(doc: NavDocument): String = buildString {
        append(MarkdownAnchors.GENERATED_PREFIX).append(doc.generatedAt)
        if (!doc.baseline.isNullOrBlank()) append(LF).append(MarkdownAnchors.BASELINE_PREFIX).append(doc.baseline)
    }

    private fun phaseBlock(doc: NavDocument): String = buildString {
        append(MarkdownAnchors.PHASE).append(doc.phaseName).append(LF).append(LF)
        append("**总时间窗口**：").append(weeks(doc.totalWeeks)).append(" 周")
        if (!doc.deadline.isNullOrBlank()) append("（至 ").append(doc.deadline).append("）")
        append(LF)
        append("**已投入**：").append(weeks(doc.spentWeeks)).append(" 周")
        append(" · ")
        append("**剩余**：").append(weeks(doc.remainingWeeks)).append(" 周")
        // The mark depends on the raw value, not the rounded text: -0.3 prints "0" but still gets
        // the overdue mark.
        if (doc.remainingWeeks < 0) append(MarkdownAnchors.OVERDUE_MARK)
    }

    private fun milestoneBlock(doc: NavDocument): String = buildString {
        append(MarkdownAnchors.MILESTONES).append(LF).append(LF)
        append("| 里程碑 | 状态 | 预计时间占比 |").append(LF)
        append(MILESTONE_SEPARATOR)
        // With no rows the block ends at the separator, with no LF of its own.
        if (doc.milestones.isNotEmpty()) append(LF)
        doc.milestones.forEachIndexed { i, m ->
            val idx = if (m.index > 0) m.index else i + 1
            append("| M").append(idx).append(": ").append(m.name)
            append(" | ").append(m.status.markdownMark)
            append(" | ").append(m.weightPercent).append("% |")
            // Leaving out the LF after the last row keeps the block from ending in a newline.
            if (i != doc.milestones.lastIndex) append(LF)
        }
    }

    private fun bodyBlock(anchor: String, body: String): String =
        if (body.isBlank()) anchor else anchor + LF + LF + body.trim()

    /**
     * A member with blank text is skipped. If both are blank the result is empty, and bodyBlock
     * then prints only the anchor.
     */
    private fun committeeBody(committee: CommitteeDoc): String {
        val parts = ArrayList<String>()
        if (committee.jobs.isNotBlank()) parts.add("**乔布斯**：" + committee.jobs.trim())
        if (committee.munger.isNotBlank()) parts.add("**芒格**：" + committee.munger.trim())
        return parts.joinToString(separator = LF)
    }

    private fun updateBlock(doc: NavDocument): String = buildString {
        append(MarkdownAnchors.UPDATES)
        // With no updates only the anchor is written, with no table header or separator.
        if (doc.updates.isEmpty()) return@buildString
        append(LF).append(LF)
        append("| 时间 | 触发事件 | 备注 |").append(LF)
        append(UPDATE_SEPARATOR).append(LF)
        doc.updates.forEachIndexed { i, u ->
            append("| ").append(u.time).append(" | ").append(u.trigger).append(" | ")
                .append(u.note).append(" |")
            if (i != doc.updates.lastIndex) append(LF)
        }
    }

    /** Rounds a week count to the nearest whole number. */
    internal fun weeks(value: Double): String = value.roundToInt().toString()

    private const val LF = "\n"
    private const val MILESTONE_SEPARATOR = "|-------|------|------------|"
    private const val UPDATE_SEPARATOR = "|------|---------|------|"
}
