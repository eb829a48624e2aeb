/*
 * Turns raw model text into structured results for three templates: a three-step intervention, a
 * short list of named rules, and a radar report with an optional JSON profile supplement. Each
 * public parser normalizes newlines and fails on blank input. It returns Failed when the structure
 * does not match, and otherwise Ok with the parsed data plus warnings for tolerated deviations.
 * splitSections is shared: the intervention parser splits on "### " and the radar parser on "## ",
 * and each then checks the section count and headings. Single lines such as the drift line and the
 * period line are pulled out before splitting so they never end up inside a section body.
 */
package com.callerix.gravitywell.core.markdown

import com.callerix.gravitywell.core.llm.llmJson
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * LLM 输出解析器：不整文解析，按段结构抽取，结构不符即失败。
 * 可容忍的偏差都报告出来成 warnings。
 */
object OutputParsers {

    /**
     * Going over this length only adds a warning; the intervention is still returned.
     */
    const val MAX_CORE_QUESTION_CHARS = 20
    /**
     * Going over this count fails the whole rule parse.
     */
    const val MAX_EXPLORATION_RULES = 3

    /**
     * Order matters: pattern i is checked against section i, so the steps must appear in this
     * order.
     */
    private val STEP_HEADINGS = listOf(
        Regex("""第\s*1\s*步"""),
        Regex("""第\s*2\s*步"""),
        Regex("""第\s*3\s*步"""),
    )
    /**
     * Accepts optional bold markers around the label and either a full-width or an ASCII colon,
     * and captures everything after the colon.
     */
    private val DRIFT_LINE = Regex("""^\s*(?:\*\*)?新偏航模式(?:\*\*)?\s*[：:]\s*(.*)$""")
    private val LEAD_IN_WORDS = listOf("以下", "如下", "提炼", "总结", "铁律", "这是")
    private val PERIOD_LINE = Regex("""^(?:\*\*)?覆盖时段(?:\*\*)?\s*[：:]\s*(.*)$""")

    // --- 引力场干预输出：3 段 + 偶现漂移行 ----------------------------------------

    fun parseIntervention(raw: String, mode: String, date: LocalDate): ParseResult<InterventionParse> {
        val text = MarkdownRenderer.normalizeNewlines(raw)
        if (text.isBlank()) return ParseResult.Failed("模型没有返回任何内容")

        // If several drift lines appear, the last one wins; they are also removed from the body so
        // they cannot be glued onto the step 3 text.
        val driftLine = text.lines().mapNotNull { DRIFT_LINE.find(it)?.groupValues?.get(1)?.trim() }.lastOrNull()
        val body = text.lines().filterNot { DRIFT_LINE.matches(it) }.joinToString("\n")

        // Text before the first "### " heading is discarded by splitSections.
        val sections = splitSections(body, headingPrefix = "### ")
        if (sections.size != 3) {
            return ParseResult.Failed("期望 3 个「### 第N步」标题，实际解析到 ${sections.size}")
        }
        for ((i, pattern) in STEP_HEADINGS.withIndex()) {
            // containsMatchIn allows extra wording, so a heading like "第 1 步：身体动作" passes.
            if (!pattern.containsMatchIn(sections[i].heading)) {
                return ParseResult.Failed("第 ${i + 1} 段标题不是「第${i + 1}步」：${sections[i].heading}")
            }
        }
        val bodies = sections.map { it.body.trim() }
        bodies.forEachIndexed { i, b ->
            if (b.isEmpty()) return ParseResult.Failed("第 ${i + 1} 步没有内容")
        }

        val warnings = mutableListOf<String>()
        // Length counts UTF-16 chars, so a 25-char question yields a warning but is still kept.
        if (bodies[1].length > MAX_CORE_QUESTION_CHARS) {
            warnings.add("核心自问有 ${bodies[1].length} 字，模板要求不超过 $MAX_CORE_QUESTION_CHARS 字")
        }

        val record = InterventionRecord(
            mode = mode.trim().ifBlank { "未说明" },
            date = date,
            physicalAction = bodies[0],
            coreQuestion = bodies[1],
            positiveInertia = bodies[2],
        )
        return ParseResult.Ok(InterventionParse(record, parseDrift(driftLine), warnings))
    }

    // --- 探索蓝图铁律 ---------------------------------------------------------

    /** user 输出：每行「名称：一句定义」。宽容：跳过标题/前言行，但绝不静默修一句定义。 */
    fun parseExplorationRules(raw: String): ParseResult<List<IronRule>> {
        val text = MarkdownRenderer.normalizeNewlines(raw)
        if (text.isBlank()) return ParseResult.Failed("模型没有返回任何内容")

        val rules = mutableListOf<IronRule>()
        // Any line that is not skipped and does not fit the format aborts the whole parse rather
        // than being dropped.
        for (rawLine in text.lines()) {
            val line = rawLine.trim()
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("```") || line == "---" || isLeadIn(line)) continue

            val stripped = stripRuleDecorations(line)
            // Splitting at the first colon keeps later colons in the statement. For example, "-
            // **专注**：一次只做一件事" is stripped to "专注：一次只做一件事", giving sep 2 and the name "专注".
            val sep = stripped.indexOfFirst { it == '：' || it == ':' }
            // A sep of 0 means the line starts with a colon and has no name.
            if (sep <= 0) return ParseResult.Failed("这一行不是「名称：一句定义」的格式：$line")

            val name = stripped.substring(0, sep).trim().trim('「', '」', '“', '”', '"')
            val statement = stripped.substring(sep + 1).trim().trim('「', '」', '“', '”', '"')
            when {
                name.isEmpty() -> return ParseResult.Failed("有一条铁律没有名称：$line")
                statement.isEmpty() -> return ParseResult.Failed("「$name」没有一句定义：$line")
            }
            rules.add(IronRule(name, statement))
        }

        if (rules.isEmpty()) return ParseResult.Failed("没有解析到任何铁律")
        if (rules.size > MAX_EXPLORATION_RULES) {
            return ParseResult.Failed("提炼出 ${rules.size} 条，模板要求不超过 $MAX_EXPLORATION_RULES 条")
        }
        return ParseResult.Ok(rules)
    }

    /** 前言行（以"："结尾且含引导词）直接跳过——绝不能被静默修成一条假铁律。 */
    private fun isLeadIn(line: String): Boolean =
        (line.endsWith('：') || line.endsWith(':')) &&
            LEAD_IN_WORDS.any { line.contains(it) }

    /**
     * Strips decorations in a fixed order: a bullet prefix, then a leading number such as "1." or
     * "2、", then a "铁律 N：" prefix, then every "**". For example, "1. 铁律1：专注：定义" becomes "专注：定义".
     */
    private fun stripRuleDecorations(line: String): String =
        line.removePrefix("- ").removePrefix("* ").removePrefix("+ ")
            .replaceFirst(Regex("""^\d+[.、)）]\s*"""), "")
            .replaceFirst(Regex("""^铁律\s*\d+\s*[：:]\s*"""), "")
            .replace("**", "")
            .trim()

    // --- 雷达：按维度分 ## 段 + 画像补充 JSON -----------------------

    const val PROFILE_SUPPLEMENT_MARKER = "【画像补充】"
    /**
     * Reuses the renderer's dimension list, so the required section count follows it.
     */
    val RADAR_DIMENSIONS = MarkdownRenderer.RADAR_DIMENSIONS
    /**
     * Profile entries whose section is not in this list are counted as dropped.
     */
    val PROFILE_SECTIONS = listOf("基础信息", "学习历程", "当前项目", "关键认知", "偏航模式")
    // 画像补充最多收下的条数，多出的忽略
    private const val MAX_PROFILE_ENTRIES = 6

    /**
     * Splits the text at the supplement marker, lifts out the period line, and requires exactly
     * one "## " section per dimension. A blank section fails the parse, while heading mismatches
     * and supplement problems only add warnings.
     */
    fun parseRadar(raw: String): ParseResult<RadarParse> {
        val text = MarkdownRenderer.normalizeNewlines(raw)
        if (text.isBlank()) return ParseResult.Failed("模型没有返回任何内容")

        val warnings = mutableListOf<String>()
        // Only the first marker splits the text; everything after it is treated as the supplement.
        val markerIndex = text.indexOf(PROFILE_SUPPLEMENT_MARKER)
        val reportPart = if (markerIndex >= 0) text.substring(0, markerIndex) else text
        val supplementPart = if (markerIndex >= 0) text.substring(markerIndex + PROFILE_SUPPLEMENT_MARKER.length) else ""

        val periodFromLine = reportPart.lineSequence()
            .mapNotNull { line -> PERIOD_LINE.find(line.trim())?.groupValues?.get(1)?.trim() }
            .firstOrNull()
        // A missing period, an empty one, or a value starting with "[" becomes an empty string.
        val period = periodFromLine?.takeIf { it.isNotEmpty() && !it.startsWith("[") } ?: ""
        val body = reportPart.lines().filterNot { PERIOD_LINE.matches(it.trim()) }.joinToString("\n")

        // "### " lines do not start with "## " (the third char is '#'), so deeper headings stay
        // inside a section body.
        val sections = splitSections(body, headingPrefix = "## ")
        if (sections.size != RADAR_DIMENSIONS.size) {
            return ParseResult.Failed("期望 ${RADAR_DIMENSIONS.size} 个「## 」标题，实际解析到 ${sections.size}")
        }
        sections.forEachIndexed { i, s ->
            if (s.body.isBlank()) return ParseResult.Failed("第 ${i + 1} 段「${RADAR_DIMENSIONS[i]}」没有内容")
            // 软检查：标题不含维度名只警告不拦截
            val cleanHeading = s.heading.replaceFirst(Regex("""^\d+[.、]\s*"""), "").trim()
            if (!cleanHeading.contains(RADAR_DIMENSIONS[i])) {
                warnings.add("第 ${i + 1} 段标题是「${s.heading}」，references 里这一维叫「${RADAR_DIMENSIONS[i]}")
            }
        }

        // Supplement problems never fail the radar parse; they return an empty list plus a
        // warning.
        val entries = parseProfileSupplement(supplementPart, warnings)
        return ParseResult.Ok(RadarParse(period, sections, entries, warnings))
    }

    /**
     * Any structural problem yields an empty list and one warning. Valid entries are kept in order
     * up to MAX_PROFILE_ENTRIES.
     */
    private fun parseProfileSupplement(raw: String, warnings: MutableList<String>): List<ProfileEntrySuggestion> {
        if (raw.isBlank()) {
            warnings.add("这次没有给出画像补充，个人信息不会被同步")
            return emptyList()
        }
        // 容忍 ``` 围栏；严格取第一个 { 到最后一个 }
        val cleaned = raw.lines().filterNot { it.trim().startsWith("```") }.joinToString("\n").trim()
        // Any text around the outermost braces is ignored.
        val start = cleaned.indexOf('{')
        val end = cleaned.lastIndexOf('}')
        if (start < 0 || end <= start) {
            warnings.add("画像补充不是合法的 JSON，这次不同步个人信息")
            return emptyList()
        }
        // Both a parse error and a non-object root end up as null here.
        val root = runCatching {
            llmJson.parseToJsonElement(cleaned.substring(start, end + 1)) as? JsonObject
        }.getOrNull() ?: run {
            warnings.add("画像补充不是合法的 JSON，这次不同步个人信息")
            return emptyList()
        }
        val entriesArray = root["entries"] as? JsonArray ?: run {
            warnings.add("画像补充里没有 entries 数组，这次不同步个人信息")
            return emptyList()
        }

        val result = mutableListOf<ProfileEntrySuggestion>()
        var dropped = 0
        for (element in entriesArray) {
            val obj = element as? JsonObject ?: run { dropped++; continue }
            // A missing or non-string value becomes empty, so the entry is dropped.
            val section = (obj["section"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim().orEmpty()
            val content = (obj["content"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?.replace(Regex("""\s+"""), " ")?.trim().orEmpty()
            if (section !in PROFILE_SECTIONS || content.isEmpty()) {
                dropped++
                continue
            }
            // Valid entries past the cap are silently skipped and are not counted in dropped.
            if (result.size < MAX_PROFILE_ENTRIES) result.add(ProfileEntrySuggestion(section, content))
        }
        if (dropped > 0) warnings.add("画像补充里有 $dropped 条格式不对，已跳过")
        return result
    }

    // --- 共用：按 Markdown 标题切段 -------------------------------------------

    fun splitSections(text: String, headingPrefix: String): List<Section> {
        // Lines before the first heading are ignored. Each body line keeps its trailing '\n'; for
        // example, "## A\nx\n## B" gives ("A", "x\n") and ("B", "").
        val sections = mutableListOf<Section>()
        var currentHeading: String? = null
        val currentBody = StringBuilder()
        // Emits a section only once a heading has been seen, then resets the body.
        fun flush() {
            currentHeading?.let { sections.add(Section(it, currentBody.toString())) }
            currentBody.clear()
        }
        for (line in MarkdownRenderer.normalizeNewlines(text).lines()) {
            if (line.startsWith(headingPrefix)) {
                flush()
                currentHeading = line.removePrefix(headingPrefix).trim()
            } else if (currentHeading != null) {
                currentBody.append(line).append('\n')
            }
        }
        // The final flush emits the last section, which is not followed by another heading.
        flush()
        return sections
    }

    /**
     * Returns null for empty, "无" or any casing of "none". Without a colon, the whole value
     * becomes the first field and the second is empty.
     */
    private fun parseDrift(raw: String?): DriftFinding? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty() || value == "无" || value.equals("none", ignoreCase = true)) return null
        val sep = value.indexOfFirst { it == '：' || it == ':' }
        if (sep <= 0) return DriftFinding(value, "")
        return DriftFinding(value.substring(0, sep).trim(), value.substring(sep + 1).trim())
    }
}
