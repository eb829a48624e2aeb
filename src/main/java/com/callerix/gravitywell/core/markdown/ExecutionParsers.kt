/*
 * Turns free-form model replies for an execution phase into typed drafts. Replies with unusable
 * structure fail, and oddities that can be tolerated are recorded as warnings. JSON replies go
 * through extractObject, then the str and stringList accessors, then the goal type, date and
 * placement parsers, each appending to a warnings list owned by the calling parse method. The
 * review reply is plain text scanned line by line into two named sections. renderFocusText and
 * parseFocusLines form a pair: the dash, bracketed-tag and dash-separator layout written by one is
 * what the other splits back apart.
 */
package com.callerix.gravitywell.core.markdown

import com.callerix.gravitywell.core.domain.well.FocusTagKind
import com.callerix.gravitywell.core.domain.well.GoalType
import com.callerix.gravitywell.core.domain.well.MilestoneStatus
import com.callerix.gravitywell.core.domain.well.MilestoneStatusSerializer
import com.callerix.gravitywell.core.domain.well.MilestoneTemplate
import com.callerix.gravitywell.core.llm.llmJson
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 执行性质 prompt 的结果解析。解析不了就 [ParseResult.Failed]。
 * 对记录能用、但可疑的地方（状态看不懂、日期不合法、里程碑条数不对、字段缺失）写进 warnings。
 */
object ExecutionParsers {

    /** 执行性质的里程碑固定 4 条。 */
    const val MILESTONE_COUNT = 4

    /** 接受的日期格式：2026-07-01 / 2026/7/1 / 2026年7月1日，月、日可写一位或两位。 */
    private val DATE_FORMATS = listOf(
        DateTimeFormatter.ofPattern("uuuu-M-d").withResolverStyle(ResolverStyle.STRICT),
        DateTimeFormatter.ofPattern("uuuu/M/d").withResolverStyle(ResolverStyle.STRICT),
        DateTimeFormatter.ofPattern("uuuu年M月d日").withResolverStyle(ResolverStyle.STRICT),
    )

    /** 行首的列表、标题、引用前缀。 */
    private val LIST_PREFIX = Regex("^\\s*(?:[-*+]\\s+|\\d+[.、]\\s*|#{1,6}\\s+|>\\s*)")

    /**
     * Structural checks fail in a fixed order: object, phaseName, milestones, then focuses, so a
     * reply missing both arrays reports only milestones. Goal type and dates never fail; they fall
     * back and warn.
     */
    fun parseExecutionDraft(raw: String): ParseResult<ExecutionDraft> {
        val root = extractObject(raw)
            ?: return ParseResult.Failed("没有找到 JSON 对象")
        val warnings = mutableListOf<String>()

        // str already yields an empty string for missing, non-primitive or JSON null values, so
        // one isEmpty check covers all of them.
        val phaseName = root.str("phaseName").trim()
        if (phaseName.isEmpty()) return ParseResult.Failed("缺少 phaseName（当前阶段名）")

        val goalType = parseGoalType(root.str("goalType"), warnings)
        val phaseStart = parseDate(root.str("phaseStart"), warnings, "phaseStart")
        // phaseStart uses parseDate directly, while deadline first accepts extra no-deadline
        // markers.
        val deadline = parseDeadline(root.str("deadline"), warnings)

        val milestoneElement = root["milestones"]
            ?: return ParseResult.Failed("缺少 milestones 数组")
        // A present but non-array value, such as one string listing milestones, is a failure
        // rather than a warning.
        val milestoneArray = milestoneElement as? JsonArray
            ?: return ParseResult.Failed("milestones 不是数组")
        if (milestoneArray.isEmpty()) return ParseResult.Failed("milestones 是空的")
        val milestones = milestoneArray
            .mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                val name = o.str("name").trim()
                if (name.isEmpty()) return@mapNotNull null
                val statusRaw = o.str("status").trim()
                val status = MilestoneStatusSerializer.parse(statusRaw)
                // A blank status becomes PENDING silently; a non-empty status that parse rejects
                // becomes PENDING with a warning.
                if (status == null && statusRaw.isNotEmpty()) {
                    warnings += "里程碑「$name」的状态「$statusRaw」无法识别，按待启动处理"
                }
                ExecutionMilestoneDraft(name, status ?: MilestoneStatus.PENDING)
            }
        // Counts are taken after invalid entries are dropped, so five entries of which two are
        // nameless give three milestones and the under-count warning. Padding to four happens
        // later in normalizeMilestones.
        if (milestones.isEmpty()) return ParseResult.Failed("milestones 里没有一条可用的记录")
        if (milestones.size < MILESTONE_COUNT) {
            warnings += "只给了 ${milestones.size} 个里程碑，其余用模板补齐"
        }
        // The surplus is cut by take when the draft is built, so six entries keep indices 0 to 3.
        if (milestones.size > MILESTONE_COUNT) {
            warnings += "给了 ${milestones.size} 个里程碑，只保留前 $MILESTONE_COUNT 个"
        }

        val focusElement = root["focuses"]
            ?: return ParseResult.Failed("缺少 focuses 数组")
        val focusArray = focusElement as? JsonArray
            ?: return ParseResult.Failed("focuses 不是数组")
        val focuses = focusArray
            .mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                val text = o.str("text").trim()
                if (text.isEmpty()) return@mapNotNull null
                // Blank tag and desc become null so renderFocusText can omit their decorations;
                // tagKindOf maps a null tag to RULE.
                val tag = o.str("tag").trim().takeIf { it.isNotEmpty() }
                ExecutionFocusDraft(
                    text = text,
                    desc = o.str("desc").trim().takeIf { it.isNotEmpty() },
                    tag = tag,
                    tagKind = tagKindOf(tag),
                )
            }
        if (focuses.isEmpty()) return ParseResult.Failed("focuses 里没有一条可用的记录")

        // frozen accepts a string array or one delimited string, and is empty when absent; sentry
        // is empty when absent.
        return ParseResult.Ok(
            ExecutionDraft(
                phaseName = phaseName,
                goalType = goalType,
                phaseStart = phaseStart,
                deadline = deadline,
                milestones = milestones.take(MILESTONE_COUNT),
                focuses = focuses,
                frozen = root["frozen"].stringList(),
                sentry = root.str("sentry").trim(),
                warnings = warnings,
            ),
        )
    }

    /**
     * 把草案的里程碑补齐成 4 条：草案里有的按下标沿用名字和状态，
     * 缺的用目标类型对应的模板名补，状态缺省为待启动；权重取模板。
     */
    fun normalizeMilestones(draft: ExecutionDraft): List<MilestoneDoc> {
        // namesFor and WEIGHTS_PERCENT are read up to index 3, so both need at least
        // MILESTONE_COUNT entries. A draft with two milestones keeps them as docs 1 and 2 and
        // takes template names for 3 and 4.
        val fallback = MilestoneTemplate.namesFor(draft.goalType)
        return (0 until MILESTONE_COUNT).map { index ->
            val given = draft.milestones.getOrNull(index)
            MilestoneDoc(
                index = index + 1,
                name = given?.name ?: fallback[index],
                status = given?.status ?: MilestoneStatus.PENDING,
                weightPercent = MilestoneTemplate.WEIGHTS_PERCENT[index],
            )
        }
    }

    /** 聚焦 doc 的正文渲染：`- 【#阶段产出】文本 — desc`，tag 可空。 */
    fun renderFocusText(focuses: List<ExecutionFocusDraft>): String =
        focuses.joinToString("\n") { f ->
            buildString {
                append("- ")
                // With tag X, text T and desc D a line reads: dash, X in corner brackets, T, then
                // space, em dash, space, D, which is the separator parseFocusLines splits on.
                f.tag?.let { append("【").append(it).append("】") }
                append(f.text)
                f.desc?.let { append(" — ").append(it) }
            }
        }

    /**
     * 把聚焦正文还原成 [FocusLine]：去掉列表前缀，拆出【tag】和 ` — ` 之后的 desc，
     * 跳过空行、分隔线和没有正文的行。
     */
    fun parseFocusLines(focusText: String): List<FocusLine> =
        MarkdownRenderer.normalizeNewlines(focusText)
            .lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != "---" }
            .map { raw ->
                val body = raw.replaceFirst(Regex("^[-*+]\\s+"), "")
                    .replaceFirst(Regex("^\\d+[.、]\\s*"), "")
                // The tag must open the body once list prefixes are gone; the lazy group stops at
                // the first closing bracket and the following spaces are consumed.
                val tagged = Regex("^【(.+?)】\\s*(.*)$").find(body)
                val tag = tagged?.groupValues?.get(1)?.trim()
                val rest = if (tagged != null) tagged.groupValues[2] else body
                // Only a separator after position 0 splits, and only the first one; later
                // separators stay inside desc.
                val sep = rest.indexOf(" — ")
                val text = (if (sep > 0) rest.substring(0, sep) else rest).trim()
                // A separator followed by nothing gives a null desc, not an empty one.
                val desc = if (sep > 0) rest.substring(sep + " — ".length).trim()
                    .ifEmpty { null } else null
                // Lines whose text ends up empty, such as a bare tag, are removed by the filter
                // below.
                FocusLine(tag = tag, text = text, desc = desc)
            }
            .filter { it.text.isNotEmpty() }

    /** 解析复核文本：按「乔布斯」「芒格」开头的行分段收集两位委员的判断。 */
    fun parseExecutionReview(raw: String): ParseResult<ExecutionReview> {
        // A heading line switches the current section and may carry the first words of the
        // judgement after it; later lines join that section with single spaces until the other
        // heading appears. A repeated heading appends to its earlier text.
        val text = MarkdownRenderer.normalizeNewlines(raw)
        if (text.isBlank()) return ParseResult.Failed("复核没有返回任何内容")

        val warnings = mutableListOf<String>()
        val sections = mutableMapOf<String, StringBuilder>()
        var current: String? = null
        // Counts non-blank lines before the first heading; they are dropped and reported in one
        // warning.
        var strayLines = 0
        for (lineRaw in text.lines()) {
            val line = lineRaw.trim()
            if (line.isEmpty()) continue
            if (line == "---") continue
            // Asterisks are removed first so a bolded name, even inside a bullet, is still
            // recognized as a heading.
            val stripped = line.replace("*", "")
            val cleaned = LIST_PREFIX.replace(stripped, "").trim()
            // Matching is by prefix only, so any line starting with either name opens a section,
            // even mid-paragraph.
            val head = when {
                cleaned.startsWith("乔布斯") -> "乔布斯"
                cleaned.startsWith("芒格") -> "芒格"
                else -> null
            }
            if (head != null) {
                current = head
                // Strips any run of full- or half-width colons, spaces and dashes after the name.
                val rest = cleaned.removePrefix(head).trimStart('：', ':', ' ', '—', '-').trim()
                sections.getOrPut(head) { StringBuilder() }
                if (rest.isNotEmpty()) sections.getValue(head).append(rest)
                continue
            }
            val cur = current
            if (cur == null) { strayLines++; continue }
            if (sections.getValue(cur).isNotEmpty()) sections.getValue(cur).append(' ')
            sections.getValue(cur).append(cleaned)
        }
        if (strayLines > 0) warnings += "复核里有 $strayLines 行不属于任何委员，已忽略"
        val jobs = sections["乔布斯"]?.toString()?.trim().orEmpty()
        val munger = sections["芒格"]?.toString()?.trim().orEmpty()
        // Fails only when both sections are empty; a heading with no text after it counts as
        // empty.
        if (jobs.isEmpty() && munger.isEmpty()) return ParseResult.Failed("没有解析出乔布斯或芒格的判断")
        if (jobs.isEmpty()) warnings += "这次没有乔布斯的判断"
        if (munger.isEmpty()) warnings += "这次没有芒格的判断"
        return ParseResult.Ok(ExecutionReview(jobs, munger, warnings))
    }

    /** 解析待办的归位分析。 */
    fun parseTodoAnalysis(raw: String, todo: String): ParseResult<TodoAnalysis> {
        val root = extractObject(raw)
            ?: return ParseResult.Failed("没有找到 JSON 对象")
        val warnings = mutableListOf<String>()
        // A missing, blank or unrecognized placement becomes POOL with a warning.
        val placementRaw = root.str("placement").trim()
        val placement = parsePlacement(placementRaw)
        if (placement == null) {
            warnings += "归位建议「$placementRaw」无法识别，默认按待办池处理"
        }
        val out = TodoAnalysis(
            todo = todo.trim(),
            conflict = root.str("conflict").trim(),
            placement = placement ?: TodoPlacement.POOL,
            duration = root.str("duration").trim(),
            impact = root.str("impact").trim(),
            priority = root.str("priority").trim(),
            reason = root.str("reason").trim(),
            warnings = warnings,
        )
        if (out.conflict.isEmpty() && out.duration.isEmpty() && out.impact.isEmpty() &&
            out.priority.isEmpty() && out.reason.isEmpty()
        ) {
            return ParseResult.Failed("分析结果是空的")
        }
        return ParseResult.Ok(out)
    }

    // --- helpers ---------------------------------------------------------

    /** 去掉 ``` 围栏行后，把第一个 { 到最后一个 } 之间的文本解析成 JSON 对象；解析不了返回 null。 */
    private fun extractObject(raw: String): JsonObject? {
        // Fence lines are dropped, then the span from the first opening to the last closing brace
        // is parsed. Prose around the object is tolerated, but two separate objects make an
        // invalid span and give null, as do arrays and parse errors.
        val text = MarkdownRenderer.normalizeNewlines(raw)
            .lines()
            .filterNot { it.trim().startsWith("```") }
            .joinToString("\n")
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        // Covers replies with no closing brace or with one before the first opening brace.
        if (start < 0 || end <= start) return null
        return runCatching {
            llmJson.parseToJsonElement(text.substring(start, end + 1)) as? JsonObject
        }.getOrNull()
    }

    private fun JsonObject.str(key: String): String =
        (this[key] as? JsonPrimitive)?.let {
            // Numbers and booleans return their text, e.g. 4 as "4"; JSON null gives an empty
            // string, while a string holding null is kept because isString is checked first.
            if (it.isString || it.content != "null") it.content else ""
        }.orEmpty()

    private fun JsonElement?.stringList(): List<String> =
        when (this) {
            is JsonArray -> mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.trim()?.takeIf(String::isNotEmpty) }
            is JsonPrimitive -> if (isString) content.split('、', '，', ',').map(String::trim).filter(String::isNotEmpty) else emptyList()
            else -> emptyList()
        }

    private fun parseGoalType(raw: String, warnings: MutableList<String>): GoalType {
        val v = raw.trim()
        if (v.isEmpty()) {
            warnings += "没有给出目标类型，按通用目标处理"
            return GoalType.GENERIC
        }
        // 直命中枚举名/显示名
        GoalType.entries.firstOrNull { it.name.equals(v, ignoreCase = true) }?.let { return it }
        GoalType.entries.firstOrNull { it.displayName == v }?.let { return it }
        // 模糊：按关键词归类
        val fuzzy = when {
            v.contains("学习") || v.contains("考试") -> GoalType.LEARNING
            v.contains("工具") || v.contains("迭代") -> GoalType.TOOLING
            v.contains("修复") || v.contains("纠偏") || v.contains("雷达") -> GoalType.RADAR
            v.contains("委员会") || v.contains("产品") || v.contains("软件") -> GoalType.COMMITTEE
            else -> null
        }
        if (fuzzy != null) return fuzzy
        warnings += "目标类型「$v」无法识别，按通用目标处理"
        return GoalType.GENERIC
    }

    /** 宽松解析：能识别就用，不能识别记 warning 返回 null；空值直接返回 null。 */
    private fun parseDate(
        raw: String,
        warnings: MutableList<String>,
        field: String,
    ): LocalDate? {
        val v = raw.trim()
        // The literal null and the none character count as absent, without a warning.
        if (v.isEmpty() || v == "null" || v == "无") return null
        // Formats are tried in list order, so 2026/7/1 fails the first and matches the second.
        // STRICT rejects impossible dates such as February 30 instead of adjusting them, which
        // leads to the warning.
        for (fmt in DATE_FORMATS) {
            runCatching { LocalDate.parse(v, fmt) }.getOrNull()?.let { return it }
        }
        warnings += "${field}「$v」不是合法日期，已忽略"
        return null
    }

    /** deadline 额外把「无硬截止」和「—」当作没有截止日。 */
    private fun parseDeadline(raw: String, warnings: MutableList<String>): LocalDate? {
        val v = raw.trim()
        // Only exact matches count; a longer phrase containing these markers goes on to parseDate
        // and is warned about as an invalid date.
        if (v.isEmpty() || v == "null" || v == "无" || v == "无硬截止" || v == "—") return null
        return parseDate(v, warnings, "deadline")
    }

    private fun parsePlacement(raw: String): TodoPlacement? {
        val v = raw.trim()
        if (v.isEmpty()) return null
        // Exact name, key or label wins; keywords follow in order, so a value naming both focus
        // and frozen becomes FOCUS.
        TodoPlacement.entries.firstOrNull {
            v.equals(it.name, ignoreCase = true) || v.equals(it.key, ignoreCase = true) || v == it.label
        }?.let { return it }
        return when {
            v.contains("聚焦") || v.contains("阶段内") -> TodoPlacement.FOCUS
            v.contains("冻结") || v.contains("推迟") -> TodoPlacement.FROZEN
            v.contains("待办池") || v.contains("池") || v.contains("阶段外") -> TodoPlacement.POOL
            else -> null
        }
    }

    /** 按标签里的关键词判断聚焦的类别，其余归为规则类。 */
    fun tagKindOf(tag: String?): FocusTagKind {
        val t = tag ?: ""
        // A null tag falls through to RULE; checks run in order, so a tag naming both committee
        // and radar becomes COMMITTEE.
        return when {
            t.contains("委员") -> FocusTagKind.COMMITTEE
            t.contains("雷达") || t.contains("日志") -> FocusTagKind.RADAR
            t.contains("手动") || t.contains("待办") -> FocusTagKind.MANUAL
            else -> FocusTagKind.RULE
        }
    }
}
