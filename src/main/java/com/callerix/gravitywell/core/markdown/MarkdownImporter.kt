/*
 * Turns a Markdown navigation text into a NavDocument plus a list of human-readable warnings.
 * Lines are first split at "## " headings into a preamble and heading-keyed sections. Each part is
 * then looked up by heading prefix and handed to its own helper, which appends to one shared
 * warnings list rather than throwing. Milestone and update tables go through tableCells. The time
 * window is parsed last and copied over zero placeholders in the document.
 */
package com.callerix.gravitywell.core.markdown

import com.callerix.gravitywell.core.domain.well.MilestoneStatus
import com.callerix.gravitywell.core.domain.well.MilestoneTemplate

/**
 * Markdown → [NavDocument] 解析器。
 *
 * 设计要点：
 *  - **宽容**：按 `##` 区块锚点定位，不依赖区块顺序；缺失的区块在
 *    [ImportResult.warnings] 里警告、解析为空值，绝不静默成功也绝不崩溃。
 *  - 里程碑表的权重列允许缺失，缺失时按 [MilestoneTemplate.WEIGHTS_PERCENT] 兜底。
 */
object MarkdownImporter {

    /**
     * Group 1 is the week count, which may be negative or decimal; the optional group 2 is the
     * text inside full-width parentheses after "至". For example, "**总时间窗口**：12 周（至 年底）" gives "12"
     * and "年底".
     */
    private val TOTAL_RE = Regex("""\*\*总时间窗口\*\*：\s*(-?\d+(?:\.\d+)?)\s*周(?:（至\s*([^）]*)）)?""")
    private val SPENT_RE = Regex("""\*\*已投入\*\*：\s*(-?\d+(?:\.\d+)?)\s*周""")
    private val REMAIN_RE = Regex("""\*\*剩余\*\*：\s*(-?\d+(?:\.\d+)?)\s*周""")
    private val HORIZONTAL_RULE_RE = Regex("""-{3,}""")
    /**
     * Anchored to the whole cell and accepts an ASCII or full-width colon, so "M3：上线" gives index
     * "3" and name "上线".
     */
    private val MILESTONE_INDEX_RE = Regex("""^M(\d+)\s*[:：]\s*(.+)$""")
    /**
     * Reads only an integer percentage; the first digits followed by "%" win.
     */
    private val WEIGHT_RE = Regex("""(\d+)\s*%""")
    /**
     * Group 1 is the bold speaker name and group 2 is the rest of the line, which may be empty
     * when the judgement starts on the next line.
     */
    private val SPEAKER_RE = Regex("""^\*\*([^*]+)\*\*\s*[:：]\s*(.*)$""")

    /**
     * Warnings appear in the order the helpers run, so window warnings always come last.
     */
    fun parse(text: String): ImportResult {
        val warnings = mutableListOf<String>()
        // 按行拆分并清理行尾。
        val lines = text.removePrefix("\uFEFF").split('\n').map { it.trimEnd('\r') }

        val (preamble, sections) = splitSections(lines)

        // —— 当前阶段。——
        val phase = parsePhaseName(sections, warnings)

        // —— 前言里的生成说明与标题行。——
        val generatedAt = preamble.firstOrNull { it.startsWith(MarkdownAnchors.GENERATED_PREFIX) }
            ?.removePrefix(MarkdownAnchors.GENERATED_PREFIX)?.trim().orEmpty()
        // Unlike generatedAt, which falls back to "", a missing or blank baseline becomes null.
        val baseline = preamble.firstOrNull { it.startsWith(MarkdownAnchors.BASELINE_PREFIX) }
            ?.removePrefix(MarkdownAnchors.BASELINE_PREFIX)?.trim()?.takeIf { it.isNotEmpty() }

        // —— 里程碑表（含权重兜底）。——
        val milestones = parseMilestones(sections.section(MarkdownAnchors.MILESTONES), warnings)

        // Focus and sentry keep the whole body as text, while the frozen and pool sections become
        // bullet lists; a missing section here gives "" or an empty list with no warning.
        val focusText = bodyText(sections.section(MarkdownAnchors.FOCUS))
        val frozen = parseBullets(sections.section(MarkdownAnchors.FROZEN))
        val sentry = bodyText(sections.section(MarkdownAnchors.SENTRY))

        // —— 委员会判断。——
        val committee = parseCommittee(sections.section(MarkdownAnchors.COMMITTEE), warnings)

        // —— 近期动态。——
        val updates = parseUpdates(sections.section(MarkdownAnchors.UPDATES), warnings)

        val todoPool = parseBullets(sections.section(MarkdownAnchors.POOL))

        // Arguments are positional and must follow the constructor order; the three 0.0 values and
        // the null are the week fields and deadline that the copy below replaces.
        val doc = NavDocument(
            phase,
            generatedAt,
            baseline,
            0.0,
            0.0,
            0.0,
            null,
            milestones,
            focusText,
            frozen,
            sentry,
            committee,
            updates,
            todoPool
        )
        // —— 时间窗口最后解析，再填入文档。——
        val window = parseWindow(sections.section(MarkdownAnchors.PHASE), warnings)
        return ImportResult(
            doc.copy(
                totalWeeks = window.total,
                spentWeeks = window.spent,
                remainingWeeks = window.remaining,
                deadline = window.deadline
            ),
            warnings
        )
    }

    // ─────────────────────────────────────────── 区块切分

    private class Section(val heading: String, val body: List<String>)

    /**
     * Lookups return the first matching section, so a duplicated heading is shadowed by its
     * earlier copy.
     */
    private class SectionMap(private val sections: List<Section>) {
        fun section(anchor: String): Section? =
            sections.firstOrNull { it.heading.startsWith(anchor) }

        /** 按标题包含关键字查找首个区块。 */
        fun firstContaining(keyword: String): Section? =
            sections.firstOrNull { it.heading.contains(keyword) }
    }

    /**
     * Lines before the first heading go to the preamble. "### " lines do not start with "## ", so
     * they stay in the current section's body. Headings are stored trimmed.
     */
    private fun splitSections(lines: List<String>): Pair<List<String>, SectionMap> {
        val preamble = mutableListOf<String>()
        val sections = mutableListOf<Section>()
        var current: Pair<String, MutableList<String>>? = null

        // Runs at every new heading and once more after the loop, so the last section is not lost.
        fun flush() {
            current?.let { sections += Section(it.first, it.second.toList()) }
        }
        for (line in lines) {
            if (line.startsWith("## ")) {
                flush()
                current = line.trim() to mutableListOf()
            } else if (current == null) {
                preamble += line
            } else {
                current.second += line
            }
        }
        flush()
        return preamble to SectionMap(sections)
    }

    /** 区块正文：按行拼接并去首尾空白。 */
    private fun bodyText(section: Section?): String {
        val body = section?.body ?: return ""
        return body.joinToString("\n").trim()
    }

    // ─────────────────────────────────────────── 各段解析

    private fun parsePhaseName(sections: SectionMap, warnings: MutableList<String>): String {
        // Falls back to any heading containing "当前阶段" when the anchor prefix does not match.
        val section = sections.section(MarkdownAnchors.PHASE) ?: sections.firstContaining("当前阶段")
        if (section == null) {
            warnings += "未找到「当前阶段」区块，阶段名留空。"
            return ""
        }
        val heading = section.heading
        // Example: "## 📍 当前阶段：· 验证期" becomes "当前阶段：· 验证期", then "· 验证期", and finally the name
        // "验证期".
        val rest = heading.removePrefix("## ").removePrefix("📍").trim()
        val afterLabel = rest.removePrefix("当前阶段：")
        // removePrefix returns the same string when the label is absent, so equality detects that
        // case; the whole remainder is then used as the name.
        if (afterLabel == rest) warnings += "「当前阶段」标题格式不符合预期，已尽力提取：$heading"
        val name = afterLabel.trimStart('·').trim()
        if (name.isEmpty()) warnings += "「当前阶段」标题后没有阶段名。"
        return name
    }

    /** 取区块里的非空行，经两次正则替换清理后去掉空项。 */
    private fun parseBullets(section: Section?): List<String> {
        val body = section?.body ?: return emptyList()
        return body.map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { line -> line.replace(Regex("^[-*+]\\s+"), "").replace(Regex("^\\d+[.、]\\s*"), "") }
            .filter { it.isNotEmpty() }
    }

    /**
     * Reads the same section as the phase name, so a missing phase section also leaves the window
     * at zero.
     */
    private fun parseWindow(section: Section?, warnings: MutableList<String>): Window {
        val body = bodyText(section)
        if (body.isEmpty()) {
            warnings += "未找到时间窗口信息，总窗口/已投入/剩余均按 0 处理。"
            return Window(0.0, 0.0, 0.0, null)
        }
        val total = TOTAL_RE.find(body)
        val totalValue = total?.groupValues?.get(1)?.toDoubleOrNull()
        // An unmatched optional group shows up as "" in groupValues, which takeIf turns into null.
        // The deadline is kept even if the numbers later fail.
        val deadline = total?.groupValues?.getOrNull(2)?.takeIf { it.isNotBlank() }

        val spent = SPENT_RE.find(body)?.groupValues?.get(1)?.toDoubleOrNull()
        val remaining = REMAIN_RE.find(body)?.groupValues?.get(1)?.toDoubleOrNull()

        // 三个数字缺一个时由另外两个推算。
        val resolved = when {
            // When all three numbers are present they are kept as written, with no consistency
            // check.
            totalValue != null && spent != null && remaining != null ->
                Triple(totalValue, spent, remaining)
            // With spent 4 and remaining 8, the total becomes 12.
            spent != null && remaining != null -> Triple(spent + remaining, spent, remaining)
            // With total 12 and spent 5, remaining becomes 7.
            totalValue != null && spent != null -> Triple(totalValue, spent, totalValue - spent)
            totalValue != null && remaining != null -> Triple(totalValue, totalValue - remaining, remaining)
            else -> {
                // Reached when at most one of the three numbers was found.
                warnings += "时间窗口的三个数字未能解析，均按 0 处理。"
                Triple(0.0, 0.0, 0.0)
            }
        }
        return Window(resolved.first, resolved.second, resolved.third, deadline)
    }

    private data class Window(
        val total: Double,
        val spent: Double,
        val remaining: Double,
        val deadline: String?
    )

    private fun parseMilestones(section: Section?, warnings: MutableList<String>): List<MilestoneDoc> {
        if (section == null) {
            warnings += "未找到「里程碑」区块，里程碑列表为空。"
            return emptyList()
        }
        val result = mutableListOf<MilestoneDoc>()
        var rowNo = 0
        for (line in section.body) {
            // Lines that are not table rows, and separator rows, are skipped without counting.
            val cells = tableCells(line) ?: continue
            // The header is skipped before rowNo is incremented, so row numbers in warnings count
            // data rows only.
            if (cells.firstOrNull()?.contains("里程碑") == true) continue // 表头行
            rowNo++
            val nameCell = cells.getOrNull(0).orEmpty()
            val nameMatch = MILESTONE_INDEX_RE.find(nameCell)
            if (nameMatch == null) {
                warnings += "里程碑表格第 " + rowNo + " 行「" + nameCell + "」不符合「M数字: 名称」格式，已跳过。"
                continue
            }
            // Falls back to the row number only when the digits do not fit in an Int.
            val index = nameMatch.groupValues[1].toIntOrNull() ?: rowNo
            val name = nameMatch.groupValues[2].trim()

            val statusCell = cells.getOrNull(1).orEmpty()
            val status = MilestoneStatus.fromMarkdownMark(statusCell)
            if (status == null) warnings += "里程碑 M" + index + " 的状态「" + statusCell + "」无法识别，已按「○ 待启动」处理。"

            // 权重列缺失或无法解析时按模板权重兜底。
            val weightCell = cells.getOrNull(2)
            // For example, M2 with no weight column takes WEIGHTS_PERCENT[1]. An index of 0, or
            // one beyond the template, gets 0.
            val weight = weightCell
                ?.let { WEIGHT_RE.find(it)?.groupValues?.get(1)?.toIntOrNull() }
                ?: MilestoneTemplate.WEIGHTS_PERCENT.getOrElse(index - 1) { 0 }

            result += MilestoneDoc(index, name, status ?: MilestoneStatus.PENDING, weight)
        }
        /**
         * Also fires when rows existed but every one was skipped.
         */
        if (result.isEmpty()) warnings += "「里程碑」区块里没有解析出任何一行。"
        return result
    }

    private fun parseCommittee(section: Section?, warnings: MutableList<String>): CommitteeDoc {
        if (section == null) {
            warnings += "未找到「委员判断」区块，委员判断留空。"
            return CommitteeDoc("", "")
        }
        // The LinkedHashMap keeps first-appearance order, so warnings about unknown speakers
        // follow the document order. A speaker who appears again appends to the same buffer.
        val raw = linkedMapOf<String, StringBuilder>()
        var currentKey: String? = null
        for (line in section.body) {
            val text = line.trim()
            // matches requires the whole line to be dashes, so "---" is skipped but text
            // containing dashes is kept.
            if (text.isEmpty() || HORIZONTAL_RULE_RE.matches(text)) continue
            val speakerMatch = SPEAKER_RE.find(text)
            if (speakerMatch != null) {
                currentKey = speakerMatch.groupValues[1].trim()
                raw.getOrPut(currentKey) { StringBuilder() }.append(speakerMatch.groupValues[2].trim())
                continue
            }
            // A local copy lets the compiler smart-cast away the null.
            val key = currentKey
            if (key == null) {
                warnings += "「委员会判断」区块里有一行不属于任何委员，已忽略：$text"
                continue
            }
            // 续行并入当前委员，以空格连接。
            raw[key]!!.append(' ').append(text)
        }
        // Speaker names must equal the anchors exactly after trimming; anything else lands in the
        // warning loop below.
        val jobs = raw[MarkdownAnchors.JOBS]?.toString().orEmpty()
        val munger = raw[MarkdownAnchors.MUNGER]?.toString().orEmpty()
        raw.keys.filter { it != MarkdownAnchors.JOBS && it != MarkdownAnchors.MUNGER }.forEach {
            // 首版只认两位委员，出现其他名字时给出警告（仍不影响解析）。
            warnings += "首版只认乔布斯与芒格两位委员，「$it」的判断已忽略。"
        }
        return CommitteeDoc(jobs, munger)
    }

    private fun parseUpdates(section: Section?, warnings: MutableList<String>): List<UpdateDoc> {
        // A missing updates section yields an empty list without a warning.
        if (section == null) return emptyList()
        val result = mutableListOf<UpdateDoc>()
        var rowNo = 0
        for (line in section.body) {
            val cells = tableCells(line) ?: continue
            if (cells.firstOrNull()?.contains("时间") == true) continue
            rowNo++
            if (cells.size < 3) {
                warnings += "更新历史第 " + rowNo + " 行少于 3 列，已跳过。"
                continue
            }
            result += UpdateDoc(cells[0], cells[1], cells[2])
        }
        return result
    }

    // ─────────────────────────────────────────── 表格/格式小工具

    /** 把 `| a | b | c |` 整行拆成去首尾空白的单元格；非表格行返回 null。 */
    private fun tableCells(line: String): List<String>? {
        val text = line.trim()
        if (!text.startsWith("|")) return null
        // trim('|') removes all outer pipes, but empty inner cells survive, so "| a || b |" gives
        // ["a", "", "b"].
        val cells = text.trim('|').split('|').map { it.trim() }
        // 分隔行（| --- | --- |）跳过，避免被当成数据行。
        if (cells.all { it.all { ch -> ch == '-' || ch == ':' } }) return null
        return cells
    }
}
