package com.callerix.gravitywell.core.markdown

import java.time.format.DateTimeFormatter
import com.callerix.gravitywell.core.workspace.Workspace
import com.callerix.gravitywell.core.workspace.WorkspaceLayout
import java.time.Clock
import java.time.LocalDate
import java.time.LocalDateTime

private val BOARD_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * Insert [entry] under a `## [section]` heading inside [text], creating
 * the section if it does not exist yet. The heading level is always `##`.
 *
 * Two cases:
 *
 *  - Section found: walk to the line range that belongs to that section
 *    (up to the next `## ` heading or EOF) and insert the new entry right
 *    after the last non-blank line of that range. No blank line is put
 *    between the last existing entry and the new entry, so the section
 *    reads as one tight block.
 *
 *  - Section missing: append `## [section]\n\n[entry]\n` at end-of-file,
 *    preceded by an empty line if the file is not empty.
 *
 * Pure function — caller owns IO. Inserts are not deduplicated; each
 * call inserts a fresh entry.
 */
fun insertIntoSection(text: String, section: String, entry: String): String {
    val normalized = MarkdownRenderer.normalizeNewlines(text)
    val headingLine = "## $section"
    val lines = normalized.trimEnd().lines().toMutableList()
    val existingIdx = lines.indexOfFirst { it.trim() == headingLine }

    return if (existingIdx < 0) {
        val base = lines.joinToString("\n").trimEnd()
        val sep = if (base.isEmpty()) "" else "\n\n"
        "$base$sep$headingLine\n\n$entry\n"
    } else {
        // Walk to the next "## " heading or EOF — that is the end of
        // this section's body.
        val sectionEnd = (existingIdx + 1 until lines.size)
            .firstOrNull { lines[it].startsWith("## ") }
            ?: lines.size

        // Last non-blank line of the section body: the heading's tail
        // entry. We insert right after it to avoid stranding the new
        // entry under a run of trailing blanks.
        val lastContentIdx = (existingIdx + 1 until sectionEnd)
            .lastOrNull { lines[it].isNotBlank() }

        if (lastContentIdx == null) {
            // Section body is empty. Write heading + blank + entry.
            lines.add(existingIdx + 1, "")
            lines.add(existingIdx + 2, entry)
            // Ensure a blank line follows the new entry too.
            if (existingIdx + 3 < lines.size && lines[existingIdx + 3].isNotBlank()) {
                lines.add(existingIdx + 3, "")
            }
        } else {
            val insertAt = lastContentIdx + 1
            lines.add(insertAt, entry)
            // Keep a visual gap between our entry and whatever follows,
            // but only add a blank if the next line is not already one.
            if (insertAt + 1 < lines.size && lines[insertAt + 1].isNotBlank()) {
                lines.add(insertAt + 1, "")
            }
        }
        lines.joinToString("\n").trimEnd() + "\n"
    }
}

/**
 * Insert [entry] under the section identified by [anchor], creating the
 * section if it does not exist yet. The anchor is matched as a prefix of
 * the trimmed line, and new sections are inserted in the order defined by
 * [MarkdownAnchors.ALL] so they stay in that order regardless of append order.
 *
 * Same insert strategy as [insertIntoSection]: append to end of section body,
 * keeping blank-line separation.
 */
fun insertUnderAnchor(text: String, anchor: String, entry: String): String {
    val norm = MarkdownRenderer.normalizeNewlines(text)
    val lines = norm.trimEnd().lines().toMutableList()
    val anchorIdx = lines.indexOfFirst { it.trim().startsWith(anchor) }

    return if (anchorIdx >= 0) {
        // Walk to end of section body (next "## " heading or EOF).
        val sectionEnd = (anchorIdx + 1 until lines.size)
            .firstOrNull { lines[it].startsWith("## ") } ?: lines.size
        val lastContentIdx = (anchorIdx + 1 until sectionEnd)
            .lastOrNull { lines[it].isNotBlank() }
        if (lastContentIdx == null) {
            lines.add(anchorIdx + 1, "")
            lines.add(anchorIdx + 2, entry)
            if (anchorIdx + 3 < lines.size && lines[anchorIdx + 3].isNotBlank()) {
                lines.add(anchorIdx + 3, "")
            }
        } else {
            val insertAt = lastContentIdx + 1
            lines.add(insertAt, entry)
            if (insertAt + 1 < lines.size && lines[insertAt + 1].isNotBlank()) {
                lines.add(insertAt + 1, "")
            }
        }
        lines.joinToString("\n").trimEnd() + "\n"
    } else {
        // Section missing — insert before the first anchor that follows
        // this one in the order and is present, so ordering is preserved.
        // Fall back to EOF if none of them exists yet.
        val order = MarkdownAnchors.ALL
        val myPos = order.indexOf(anchor).takeIf { it >= 0 } ?: order.size
        val followingAnchorLine = order.drop(myPos + 1).firstNotNullOfOrNull { following ->
            lines.indexOfFirst { it.trim().startsWith(following) }.takeIf { it >= 0 }
        }
        if (followingAnchorLine == null) {
            // No following anchors found — append the anchor line at EOF.
            // Ensure there's a blank line separating from any trailing content.
            if (lines.isNotEmpty() && lines.last().isNotBlank()) lines.add("")
            lines.add(anchor)
            lines.add("")
            lines.add(entry)
        } else {
            var cursor = followingAnchorLine
            // Ensure blank line before the new anchor if previous line isn't blank.
            if (cursor > 0 && lines[cursor - 1].isNotBlank()) {
                lines.add(cursor, "")
                cursor++
            }
            lines.addAll(cursor, listOf(anchor, "", entry))
            // Separator blank before the existing anchor (which is now at cursor + 3).
            val nextHeadingIdx = cursor + 3
            if (nextHeadingIdx < lines.size && lines[nextHeadingIdx].isNotBlank()) {
                lines.add(nextHeadingIdx, "")
            }
        }
        lines.joinToString("\n").trimEnd() + "\n"
    }
}

/**
 * 成长工件的落盘。
 *
 * 追加类写入先比对 [AppendLedger] 里的幂等键，已见过就跳过，写成后再记账——
 * 重试或重入都不会产生重复条目。
 */
class ArtifactStore(
    private val workspace: Workspace,
    private val ledger: AppendLedger,
    private val clock: Clock = Clock.systemDefaultZone(),
) {
    /**
     * 今日日期，取自注入的 [clock]。
     */
    fun today(): LocalDate = LocalDate.now(clock)

    suspend fun appendIntervention(parse: InterventionParse): AppendOutcome {
        val block = MarkdownRenderer.interventionBlock(parse.record)
        val key = ledger.key(WorkspaceLayout.INTERVENTION_LOG, "", block)
        if (ledger.hasSeen(key)) return AppendOutcome.SkippedDuplicate
        val existing = workspace.read(WorkspaceLayout.INTERVENTION_LOG) ?: ""
        // 非空文件与新块之间用分隔线隔开；文件末尾没有换行时先补一个。
        val separator = when {
            existing.isBlank() -> ""
            existing.endsWith("\n") -> "---\n"
            else -> "\n---\n"
        }
        workspace.append(WorkspaceLayout.INTERVENTION_LOG, separator + block)
        ledger.mark(key)
        return AppendOutcome.Written
    }

    /**
     * 往某个章节追加一条；文件不存在时失败。
     */
    suspend fun appendProfileEntry(section: String, kind: String, content: String): AppendOutcome {
        val existing = workspace.read(WorkspaceLayout.PROFILE)
            ?: return AppendOutcome.Failed("${WorkspaceLayout.PROFILE} 不存在，先完成初始化")
        // 键含章节与正文。
        val key = ledger.key(WorkspaceLayout.PROFILE, section, content)
        if (ledger.hasSeen(key)) return AppendOutcome.SkippedDuplicate
        val entry = MarkdownRenderer.profileEntry(today(), kind, content).trimEnd()
        val updated = insertIntoSection(existing, section, entry)
        workspace.write(WorkspaceLayout.PROFILE, updated)
        ledger.mark(key)
        return AppendOutcome.Written
    }

    /**
     * 铁律的重建式写入：收到整份规则集合，把文件整体重建。
     */
    suspend fun rewriteIronRules(
        rules: List<IronRule>,
        establishedOn: LocalDate,
        updatedOn: LocalDate = today(),
    ): AppendOutcome {
        if (rules.isEmpty()) return AppendOutcome.Failed("没有铁律可写")
        val content = MarkdownRenderer.ironRules(rules, establishedOn, updatedOn)
        val previous = workspace.read(WorkspaceLayout.IRON_RULES)
        // 有旧内容时先另写一份，新内容写完后再删掉。
        if (previous != null) workspace.write(WorkspaceLayout.IRON_RULES + BACKUP_SUFFIX, previous)
        workspace.write(WorkspaceLayout.IRON_RULES, content)
        if (previous != null) workspace.delete(WorkspaceLayout.IRON_RULES + BACKUP_SUFFIX)
        return AppendOutcome.Written
    }

    suspend fun appendExplorationRecord(turns: List<ExplorationTurn>, at: LocalDateTime): AppendOutcome {
        if (turns.isEmpty()) return AppendOutcome.Failed("没有对话可写")
        val block = MarkdownRenderer.explorationRecord(at, turns)
        val key = ledger.key(WorkspaceLayout.EXPLORATION_LOG, "", block)
        if (ledger.hasSeen(key)) return AppendOutcome.SkippedDuplicate
        val existing = workspace.read(WorkspaceLayout.EXPLORATION_LOG) ?: ""
        // 保证新记录与已有内容之间恰好隔一个空行。
        val separator = when {
            existing.isBlank() || existing.endsWith("\n\n") -> ""
            existing.endsWith("\n") -> "\n"
            else -> "\n\n"
        }
        workspace.append(WorkspaceLayout.EXPLORATION_LOG, separator + block)
        ledger.mark(key)
        return AppendOutcome.Written
    }

    /**
     * 创建雷达日志。**只写新文件**：目标已存在就不覆盖。
     *
     * [bodies] 必须与 [MarkdownRenderer.RADAR_DIMENSIONS] 条数一致。
     */
    suspend fun writeRadarReport(date: LocalDate, period: String, bodies: List<String>): AppendOutcome {
        if (bodies.size != MarkdownRenderer.RADAR_DIMENSIONS.size) {
            return AppendOutcome.Failed("报告应有 ${MarkdownRenderer.RADAR_DIMENSIONS.size} 个维度，收到 ${bodies.size} 个")
        }
        val path = WorkspaceLayout.log(date)
        if (workspace.exists(path)) return AppendOutcome.Failed("$path 已存在，不覆盖")
        workspace.write(path, MarkdownRenderer.radarReport(date, period, bodies))
        return AppendOutcome.Written
    }

    /**
     * 重建执行导航图：沿用已有文件里的更新记录，在其后追加本次一条，并写上时戳。
     *
     * [now] 可注入，默认取自 [clock]。
     */
    suspend fun writeExecutionBoard(
        document: NavDocument,
        trigger: String,
        note: String,
        now: LocalDateTime = LocalDateTime.now(clock),
    ): AppendOutcome {
        if (document.milestones.isEmpty()) return AppendOutcome.Failed("导航图没有里程碑，未写入")
        val existing = workspace.read(WorkspaceLayout.EXECUTION_TASKS)
        // 无文件是合法初始状态，此时没有既有更新记录。
        val previousUpdates = existing?.let { MarkdownImporter.parse(it).document.updates }.orEmpty()
        val stamped = document.copy(
            generatedAt = now.format(BOARD_TIME_FORMAT),
            updates = previousUpdates + UpdateDoc(now.format(BOARD_TIME_FORMAT), trigger, note),
        )
        // 有旧内容时先另写一份，新内容写完后再删掉。
        if (existing != null) workspace.write(WorkspaceLayout.EXECUTION_TASKS + BACKUP_SUFFIX, existing)
        workspace.write(WorkspaceLayout.EXECUTION_TASKS, MarkdownExporter.render(stamped))
        if (existing != null) workspace.delete(WorkspaceLayout.EXECUTION_TASKS + BACKUP_SUFFIX)
        return AppendOutcome.Written
    }

    /**
     * 看板 HTML 落盘，整文件替换；空内容一律拒写。
     */
    suspend fun writeBoardHtml(html: String): AppendOutcome {
        if (html.isBlank()) return AppendOutcome.Failed("看板内容是空的，未写入")
        workspace.write(WorkspaceLayout.BOARD_HTML, html)
        return AppendOutcome.Written
    }

    /**
     * 单条执行待办入账：按 [placement] 选锚点，在锚点下插入一行；键含锚点与去空白后的待办文字。
     */
    suspend fun appendExecutionTodo(placement: TodoPlacement, text: String, desc: String?): AppendOutcome {
        val existing = workspace.read(WorkspaceLayout.EXECUTION_TASKS)
            ?: return AppendOutcome.Failed("还没有 ${WorkspaceLayout.EXECUTION_TASKS}，先生成导航图")
        val entry = text.trim()
        if (entry.isEmpty()) return AppendOutcome.Failed("待办内容为空")
        val anchor = when (placement) {
            TodoPlacement.FOCUS -> MarkdownAnchors.FOCUS
            TodoPlacement.FROZEN -> MarkdownAnchors.FROZEN
            TodoPlacement.POOL -> MarkdownAnchors.POOL
        }
        val key = ledger.key(WorkspaceLayout.EXECUTION_TASKS, anchor, entry)
        if (ledger.hasSeen(key)) return AppendOutcome.SkippedDuplicate
        val line = when (placement) {
            TodoPlacement.FOCUS -> buildString {
                append("- 【手动】").append(entry)
                desc?.trim()?.takeIf { it.isNotEmpty() }?.let { append(" — ").append(it) }
            }
            else -> if (desc.isNullOrBlank()) "- $entry" else "- $entry" + " — " + desc.trim()
        }
        val updated = insertUnderAnchor(existing, anchor, line)
        workspace.write(WorkspaceLayout.EXECUTION_TASKS, updated)
        ledger.mark(key)
        return AppendOutcome.Written
    }

    /**
     * 委员会名册的写入：第三视角须有名字，两个技能不能是同一个人格。
     */
    suspend fun writeCommitteeRoster(roster: CommitteeRoster, updatedOn: LocalDate = LocalDate.now(clock)): AppendOutcome {
        if (roster.trustedName.isBlank()) return AppendOutcome.Failed("第三视角还没有名字")
        if (roster.first == roster.second) return AppendOutcome.Failed("技能 1 与技能 2 不能是同一个人格")
        workspace.write(
            WorkspaceLayout.COMMITTEE_ROSTER,
            MarkdownRenderer.committeeRoster(roster, updatedOn),
        )
        return AppendOutcome.Written
    }

    /**
     * 会议档落盘。目标路径已存在就不覆盖、返回失败。
     * 不进 [AppendLedger]——路径已带编号，存在性检查即可。
     */
    suspend fun writeCommitteeMeeting(date: LocalDate, number: Int, markdown: String): AppendOutcome {
        val path = WorkspaceLayout.meeting(date, number)
        if (workspace.exists(path)) return AppendOutcome.Failed("$path 已存在，不覆盖")
        workspace.write(path, markdown)
        return AppendOutcome.Written
    }

    /**
     * 日志索引页补行：读现有全文，替换首个占位行，没有占位行就追加在末尾，再整文件写回。
     * 条目键是日期本身。
     */
    suspend fun appendLogIndexRow(date: LocalDate, period: String): AppendOutcome {
        val existing = workspace.read(WorkspaceLayout.LOG_INDEX).orEmpty()
        val key = ledger.key(WorkspaceLayout.LOG_INDEX, "", date.toString())
        if (ledger.hasSeen(key)) return AppendOutcome.SkippedDuplicate
        val row = MarkdownRenderer.logIndexRow(date, period)
        val updated = existing.trimEnd().lineSequence().toList().toMutableList()
        val placeholder = updated.indexOfFirst { Regex("""\|(\s*[-—]?\s*\|)+""").matches(it.trim()) }
        if (placeholder >= 0) {
            updated[placeholder] = row
        } else {
            updated.add(row)
        }
        // 写回时去掉尾部空白，统一以单个换行结尾。
        workspace.write(WorkspaceLayout.LOG_INDEX, updated.joinToString("\n").trimEnd() + "\n")
        ledger.mark(key)
        return AppendOutcome.Written
    }

    private companion object {
        /** 整文件重写时旧内容的临时副本后缀；新内容写成后删除。 */
        const val BACKUP_SUFFIX = ".bak"
    }
}
