/*
 * Builds the Markdown text for each kind of record the app writes, such as rules, profile entries,
 * intervention steps, radar reports, transcripts and committee files. Most builders write lines
 * with appendLine, then pass the result through ensureSingleTrailingNewline. Their output
 * therefore uses LF only and ends in exactly one LF. logIndexRow is the exception and returns a
 * bare row with no newline. Free text is trimmed before insertion. RADAR_DIMENSIONS supplies the
 * radar headings, and RULE_TOPIC_INDEX picks the meeting topic that is shown as a rule vote.
 */
package com.callerix.gravitywell.core.markdown

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 引力井写入 .md 文件的 Markdown 模板生成器。
 */
object MarkdownRenderer {

    /**
     * Locale.ROOT keeps the stamp independent of the device locale. The pattern stops at minutes,
     * so two records in the same minute share a heading.
     */
    private val RECORD_STAMP: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)

    /** ① 铁律文件 */
    fun ironRules(rules: List<IronRule>, establishedOn: LocalDate, updatedOn: LocalDate): String =
        buildString {
            appendLine("# 我的引力井铁律")
            appendLine()
            appendLine("> 确立时间：$establishedOn")
            appendLine("> 最近更新：$updatedOn")
            appendLine("> 来源：引力井勘探对话")
            appendLine()
            appendLine("---")
            // Rules are numbered from 1 by list position. An empty list leaves the file ending at
            // the "---" line.
            rules.forEachIndexed { i, rule ->
                appendLine()
                appendLine("## 铁律 ${i + 1}：${rule.name.trim()}")
                appendLine("> ${rule.definition.trim()}")
            }
        }.ensureSingleTrailingNewline()

    /** ② 画像条目 */
    fun profileEntry(date: LocalDate, kind: String, content: String): String =
        "（$date $kind）${content.trim()}".ensureSingleTrailingNewline()

    /** ③ 快速干预协议 */
    fun interventionBlock(record: InterventionRecord): String = buildString {
        appendLine("## 快速干预协议 - ${record.mode.trim()} - ${record.date}")
        appendLine()
        appendLine("### 第1步：物理动作（30秒）")
        appendLine(record.physicalAction.trim())
        appendLine()
        appendLine("### 第2步：核心自问（1分钟）")
        appendLine(record.coreQuestion.trim())
        appendLine()
        appendLine("### 第3步：正向惯性（3分钟）")
        appendLine(record.positiveInertia.trim())
    }.ensureSingleTrailingNewline()

    /** ④ 运营日志索引行 */
    fun logIndexRow(date: LocalDate, period: String): String =
        "| $date | ${period.trim()} | [$date.md](运营日志/$date.md) |"

    /** ⑤ 偏移调研（雷达）报告 */
    fun radarReport(
        date: LocalDate,
        period: String,
        bodies: List<String>,   // 按顺序对应 RADAR_DIMENSIONS
    ): String = buildString {
        appendLine("# 航向偏移分析报告 - $date")
        appendLine()
        appendLine("**覆盖时段**：${period.trim()}")
        appendLine()
        appendLine("---")
        // bodies may be shorter than RADAR_DIMENSIONS, which omits the later sections. A seventh
        // body would index past the six names and throw IndexOutOfBoundsException.
        bodies.forEachIndexed { i, body ->
            appendLine()
            appendLine("## ${i + 1}. ${RADAR_DIMENSIONS[i]}")
            appendLine(body.trim())
        }
    }.ensureSingleTrailingNewline()

    /** 勘探对话原话追加块 */
    fun explorationRecord(at: LocalDateTime, turns: List<ExplorationTurn>): String = buildString {
        // With an empty turn list the block is just the heading line.
        appendLine("## 勘探记录 - ${RECORD_STAMP.format(at)}")
        turns.forEach { turn ->
            appendLine()
            appendLine("**用户**：${turn.user.trim()}")
            appendLine()
            appendLine("**引力井**：${turn.assistant.trim()}")
        }
    }.ensureSingleTrailingNewline()

    /** ⑥ 迭代委员会 —— 委员会阵容文件 */
    fun committeeRoster(roster: CommitteeRoster, updatedOn: LocalDate): String = buildString {
        appendLine("# 委员会阵容")
        appendLine()
        appendLine("> 最近更新：$updatedOn")
        appendLine()
        appendLine("## 技能 1")
        appendLine(roster.firstPersona.display)
        appendLine()
        appendLine("## 技能 2")
        appendLine(roster.secondPersona.display)
        appendLine()
        appendLine("## 第三视角")
        appendLine("名字：${roster.trustedName.trim()}")
        appendLine()
        appendLine("材料：")
        appendLine(roster.trustedMaterial.trim())
    }.ensureSingleTrailingNewline()

    /** ⑦ 迭代委员会 —— 单次会议记录 */
    fun committeeMeeting(
        meetingNumber: Int,
        date: LocalDate,
        roles: List<CommitteeRole>,
        topics: List<TopicResult>,
        finalDecision: String?,
    ): String = buildString {
        appendLine("# 第 $meetingNumber 次迭代委员会会议 - $date")
        appendLine("**出席视角**：${roles.joinToString(" / ") { it.name }}")
        // Topics print in index order whatever the list order. sortedBy is stable, so equal
        // indexes keep their input order.
        topics.sortedBy { it.index }.forEach { t ->
            appendLine()
            appendLine("## ${t.index}. ${t.title}")
            // The rule topic prints removals and additions joined with "；". A null, empty or blank
            // list shows "无", and a missing vote shows a placeholder. Every other topic prints
            // statements, then cross responses, then the integration line.
            if (t.index == RULE_TOPIC_INDEX) {
                val r = t.rules
                val removeText = r?.remove?.joinToString("；").orEmpty().ifBlank { "无" }
                appendLine("- **废除**：$removeText")
                val addText = r?.add?.joinToString("；").orEmpty().ifBlank { "无" }
                appendLine("- **新增**：$addText")
                appendLine("- **投票结果**：${t.vote?.summary() ?: "未记录票型"}")
            } else {
                t.statements.forEach { appendLine("**${it.role.name}**：${it.text.trim()}") }
                t.cross.forEach { appendLine("**${it.role.name}（回应）**：${it.text.trim()}") }
                appendLine("**交叉回应**：${t.integration.trim()}")
            }
        }
        appendLine()
        // A null, empty or whitespace-only decision is replaced by the fixed placeholder sentence.
        appendLine("**最终决议**：${finalDecision?.trim().orEmpty().ifBlank { "本次会议没有给出最终决议" }}")
    }.ensureSingleTrailingNewline()

    internal val RADAR_DIMENSIONS = listOf(
        "引力井对齐度", "关键决策记录", "精力与情绪",
        "时间-价值三大偏差", "舒适但错误航向", "紧急调整建议",
    )

    private const val RULE_TOPIC_INDEX = 3

    /** Normalize \r\n (and lone \r) to \n. */
    fun normalizeNewlines(text: String): String = text.replace("\r\n", "\n").replace('\r', '\n')

    /** Normalize newlines, drop trailing newlines, spaces and tabs, then end with a single LF. */
    private fun String.ensureSingleTrailingNewline(): String =
        normalizeNewlines(this).trimEnd('\n', ' ', '\t') + "\n"
}
