/*
 * Turns a committee model reply into typed results using string and regex rules only, with no
 * model call. parseRoster reads a roster file split into "## " sections. parseStatements and
 * parseRound cut a reply into labelled segments through segment and matchLabel. parseRound also
 * pulls two marker-delimited JSON blocks out of the text before segmenting, then parses each block
 * separately. Hard problems come back as ParseResult.Failed with a reason, and soft problems in
 * parseRound collect into a warnings list. qualityWarnings scores finished statements with a
 * bigram Jaccard measure, and the object keeps no state between calls.
 */
package com.callerix.gravitywell.core.markdown

import com.callerix.gravitywell.core.llm.llmJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 委员会对模型回复的结构化解析。
 *
 * 解析靠算法、不靠模型：格式不对就返回 [ParseResult.Failed]，说明缺了什么。
 */
object CommitteeParsers {

    /** 两段发言的字符二元组相似度达到此值就记 warning。 */
    const val SIMILARITY_THRESHOLD = 0.5

    /** 发言短于这个字数就记 warning。 */
    const val MIN_STATEMENT_CHARS = 80

    /** 规则修订 JSON 块的定位标记。 */
    const val RULE_MARKER = "【规则修订】"

    /** 画像同步 JSON 块的定位标记。 */
    const val SYNC_MARKER = "【画像同步】"

    // ---- 阵容确认文件 ----

    fun parseRoster(raw: String): ParseResult<CommitteeRoster> {
        val text = MarkdownRenderer.normalizeNewlines(raw)
        if (text.isBlank()) return ParseResult.Failed("阵容文件是空的")
        val sections = OutputParsers.splitSections(text, "## ")
        // Sections are searched in order and the first whose space-stripped heading contains any
        // needle wins, so a heading such as "技能1：理性派" also matches.
        val skill1Section = sectionOf(sections, "技能1", "视角一", "视角1")
            ?: return ParseResult.Failed("阵容文件里没有「技能 1」一节")
        val skill2Section = sectionOf(sections, "技能2", "视角二", "视角2")
            ?: return ParseResult.Failed("阵容文件里没有「技能 2」一节")
        val third = sectionOf(sections, "第三视角", "亲友")
            ?: return ParseResult.Failed("阵容文件里没有「第三视角」一节")

        // The persona is taken from the first non-blank line of the section body; an empty body
        // passes an empty string to ofDisplay.
        val firstPersona = CommitteePersona.ofDisplay(skill1Section.body.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty())
            ?: return ParseResult.Failed("技能 1 不是可识别的人格：" + skill1Section.body.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty())
        val secondPersona = CommitteePersona.ofDisplay(skill2Section.body.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty())
            ?: return ParseResult.Failed("技能 2 不是可识别的人格：" + skill2Section.body.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty())

        // 第三视角一节按行扫：「名字：」一行取名字，「材料：」起的各行都算材料。
        var thirdName = ""
        // Each material line is stored trimmed, so indentation inside the user's text is lost.
        val material = StringBuilder()
        var inMaterial = false
        for (line in third.body.lineSequence()) {
            val trimmed = line.trim()
            when {
                // 名字 is read only before 材料: the material is the user's free text and runs to the
                // end of the section. Material lines keep blank lines as empty lines.
                !inMaterial && trimmed.startsWith("名字") && hasColon(trimmed) -> {
                    thirdName = afterColon(trimmed)
                }
                // This branch is tested before the inMaterial branch, so a later "材料：" line inside
                // the material adds only its text after the colon.
                trimmed.startsWith("材料") && hasColon(trimmed) -> {
                    inMaterial = true
                    val head = afterColon(trimmed)
                    if (head.isNotEmpty()) material.append(head).append('\n')
                }
                inMaterial -> material.append(trimmed).append('\n')
                // 没写「名字：」时，材料之前的首个非空行当名字。
                thirdName.isEmpty() && trimmed.isNotEmpty() -> thirdName = trimmed
            }
        }

        // Both fields are trimmed here, so a name or material that was never found ends up as an
        // empty string rather than null.
        return ParseResult.Ok(
            CommitteeRoster(
                first = firstPersona.key,
                second = secondPersona.key,
                trustedName = thirdName.trim(),
                trustedMaterial = material.toString().trim(),
            ),
        )
    }

    private fun sectionOf(sections: List<Section>, vararg needles: String): Section? =
        sections.firstOrNull { section ->
            // 标题去掉空格再比，模型随手多写一个空格不该判失败。
            val heading = section.heading.replace(" ", "")
            // Because contains is a substring test, a needle such as "技能1" also matches a heading
            // like "技能10".
            needles.any { heading == it || heading.contains(it) }
        }

    // ---- 各角色发言 ----

    /**
     * 切出各角色的发言，按 [roles] 给的顺序返回；缺任何一段都返回失败。
     */
    fun parseStatements(raw: String, roles: List<CommitteeRole>): ParseResult<List<CommitteeStatement>> {
        // Only role names are labels here, so a later "整合：" line is folded into the preceding
        // statement.
        val byName = segment(raw, roles.map { it.name })
        // A role counts as missing if its label never appears or its body is blank after trimming;
        // the format hint names only the first missing role.
        val missing = roles.filter { byName[it.name].isNullOrBlank() }
        if (missing.isNotEmpty()) {
            return ParseResult.Failed(
                "缺少 ${missing.joinToString("、") { it.name }} 的发言。" +
                    "每段必须以「**${missing.first().name}**：」开头",
            )
        }
        // getValue cannot throw here because every role has already passed the non-blank check.
        return ParseResult.Ok(roles.map { CommitteeStatement(it, byName.getValue(it.name)) })
    }

    // ---- 议题 3：整合 + 投票 + 规则修订 ----

    /**
     * 一轮回复的完整解析：各角色发言、整合段、投票、规则修订块与画像同步块。
     *
     * 两个 JSON 块按标记单独定位解析，解析不出来只记 warning；
     * [requireVote] 时投票和规则修订块都必须有。
     */
    fun parseRound(
        raw: String,
        roles: List<CommitteeRole>,
        /** 议题 3 必须有一锤定音：缺投票、缺规则修订都是硬失败。 */
        requireVote: Boolean = false,
        /** 要求有最终决议：缺了就用整合段的第一句补上并记 warning。 */
        requireFinalDecision: Boolean = false,
    ): ParseResult<RoundParse> {
        val text = MarkdownRenderer.normalizeNewlines(raw)
        if (text.isBlank()) return ParseResult.Failed("模型没有返回任何内容")

        val warnings = mutableListOf<String>()
        // Both blocks are read from the full text before stripping, since stripJsonBlocks removes
        // them together with their markers.
        val ruleBlock = extractJson(text, RULE_MARKER)
        val syncBlock = extractJson(text, SYNC_MARKER)
        val stripped = stripJsonBlocks(text)

        // 整合、交叉回应、投票、最终决议也作标签传进去，否则它们会被并进最后一段发言。
        val labels = roles.map { it.name } + listOf("整合", "交叉回应", "投票", "最终决议")
        val byName = segment(stripped, labels)
        val missing = roles.filter { byName[it.name].isNullOrBlank() }
        if (missing.isNotEmpty()) {
            return ParseResult.Failed("缺少 ${missing.joinToString("、") { it.name }} 的交叉回应")
        }
        val statements = roles.map { CommitteeStatement(it, byName.getValue(it.name)) }

        // 整合 is preferred and 交叉回应 is only a fallback; if both exist, the 交叉回应 body is ignored.
        val integration = (byName["整合"] ?: byName["交叉回应"]).orEmpty().trim()
        if (integration.isEmpty()) return ParseResult.Failed("缺少「**整合**：」一段")

        var votes: VoteTally? = null
        val voteBlock = byName["投票"]
        if (!voteBlock.isNullOrBlank()) {
            // Votes are parsed only from the text of the 投票 segment, not from the whole reply.
            when (val v = parseVotes(voteBlock, roles)) {
                is ParseResult.Ok -> votes = v.value
                is ParseResult.Failed -> {
                    if (requireVote) return ParseResult.Failed(v.reason)
                    else warnings += "票型没解析出来：${v.reason}"
                }
            }
        }
        // This also covers a 投票 segment that is absent or blank, which leaves votes null without
        // calling parseVotes.
        if (requireVote && votes == null) return ParseResult.Failed("议题 3 必须有「**投票**：」一行")

        var rules: RuleRevision? = null
        if (ruleBlock != null) {
            when (val r = parseRuleRevision(ruleBlock)) {
                is ParseResult.Ok -> rules = r.value
                is ParseResult.Failed -> warnings += "规则修订块没解析出来：${r.reason}"
            }
        }
        // Under requireVote, a rule block that fails to parse records a warning and then returns
        // Failed, so that warning is not returned.
        if (requireVote && rules == null) {
            return ParseResult.Failed("议题 3 必须有「$RULE_MARKER」块，写明废除与新增的规则")
        }

        var sync: ProfileSync? = null
        if (syncBlock != null) {
            when (val s = parseProfileSync(syncBlock)) {
                is ParseResult.Ok -> sync = s.value
                is ParseResult.Failed -> warnings += "画像同步块没解析出来：${s.reason}"
            }
        }

        // A 最终决议 segment that is blank after trimming counts as absent.
        var finalDecision: String? = byName["最终决议"]?.trim()?.takeIf { it.isNotEmpty() }
        if (finalDecision == null && requireFinalDecision) {
            // 漏写「**最终决议**」时不硬失败：取整合段第一句补位，并记 warning。
            warnings += "没有单独的「**最终决议**」，已用整合段落的第一句代替"
            // The fallback takes the first non-blank line of the integration text rather than a
            // sentence, and it is null only if no line has content.
            finalDecision = integration.lineSequence().firstOrNull { it.isNotBlank() }?.trim()
        }

        return ParseResult.Ok(
            RoundParse(
                statements = statements,
                integration = integration,
                vote = votes,
                rules = rules,
                finalDecision = finalDecision,
                sync = sync,
                warnings = warnings,
            ),
        )
    }

    /** 整轮解析结果。 */
    data class RoundParse(
        val statements: List<CommitteeStatement>,
        val integration: String,
        val vote: VoteTally?,
        val rules: RuleRevision?,
        /** 最终决议；没写且不要求时为 null。 */
        val finalDecision: String?,
        /** 画像同步块；没有或解析失败时为 null。 */
        val sync: ProfileSync?,
        val warnings: List<String>,
    )

    /**
     * 投票面——每个角色都得解析出明确的 赞成/反对/条件，缺一个就返回失败。
     */
    fun parseVotes(text: String, roles: List<CommitteeRole>): ParseResult<VoteTally> {
        /**
         * LinkedHashMap keeps the tally in the order of roles.
         */
        val votes = LinkedHashMap<String, VoteChoice>()
        val unresolved = mutableListOf<String>()
        for (role in roles) {
            // The capture runs from the separator to the first whitespace or listed punctuation
            // mark, and only the first match in the text is used. Example: for a role named 甲 and
            // the text "甲 投票：有条件赞成，理由…", the capture is 有条件赞成, which resolves to CONDITIONAL.
            val name = Regex.escape(role.name)
            // 名字后头紧跟的就是票：取名字到分隔符为止，在这一小段里判定。
            val segment = Regex("""$name\s*(?:投票)?\s*[=:：]\s*([^\s；;，,、。|]+)""")
                .find(text)?.groupValues?.get(1).orEmpty()
            // Order matters. 弃权 is checked first and counts as conditional. Reject words come
            // before approve words, so 不同意, 不赞成, 不支持 and 不通过, which contain an approve word,
            // resolve to REJECT. 有条件 is also caught before any approve word.
            val choice = when {
                // If no "name=…" pattern is found, the segment is empty and the role becomes
                // unresolved.
                segment.isBlank() -> null
                segment.contains("弃权") -> VoteChoice.CONDITIONAL
                segment.contains("反对") || segment.contains("否决") || segment.contains("不同意") ||
                    segment.contains("不赞成") || segment.contains("不支持") || segment.contains("不通过") ->
                    VoteChoice.REJECT
                segment.contains("有条件") || segment.contains("条件") || segment.contains("保留") ->
                    VoteChoice.CONDITIONAL
                segment.contains("赞成") || segment.contains("支持") || segment.contains("通过") ||
                    segment.contains("同意") -> VoteChoice.APPROVE
                else -> null
            }
            // If two roles share a name, the later one overwrites the same key.
            if (choice == null) unresolved += role.name else votes[role.name] = choice
        }
        if (unresolved.isNotEmpty()) {
            return ParseResult.Failed(
                "票型里缺 ${unresolved.joinToString("、")}（期望「名字=赞成/反对/条件」）",
            )
        }
        return ParseResult.Ok(VoteTally(votes))
    }

    // ---- 质量信号 ----

    /**
     * 发言过短、或两两字面过于相似时给出 warning，不改发言本身。
     *
     * 相似度只看字符二元组的重合。
     */
    fun qualityWarnings(statements: List<CommitteeStatement>): List<String> {
        val warnings = mutableListOf<String>()
        for (st in statements) {
            // length counts every character, including whitespace and punctuation.
            if (st.text.length < MIN_STATEMENT_CHARS) {
                warnings += "「${st.role.name}」只说了 ${st.text.length} 字，可能没有真正展开"
            }
        }
        // Each unordered pair is compared once, so n statements give n(n-1)/2 comparisons and may
        // add one warning per pair.
        for (i in statements.indices) {
            for (j in i + 1 until statements.size) {
                val sim = similarity(statements[i].text, statements[j].text)
                if (sim >= SIMILARITY_THRESHOLD) {
                    warnings += "「${statements[i].role.name}」与「${statements[j].role.name}」" +
                        "的观点高度相似（${(sim * 100).toInt()}%）—— 这更像对齐，不是交锋"
                }
            }
        }
        return warnings
    }

    /** 字符二元组 Jaccard 系数，[0,1]。 */
    fun similarity(a: String, b: String): Double {
        // Example: "abc" and "abd" give {ab, bc} and {ab, bd}; one bigram is shared, the union is
        // 3, and the result is 0.33.
        val ga = bigrams(a)
        val gb = bigrams(b)
        if (ga.isEmpty() || gb.isEmpty()) return 0.0
        val shared = ga.count { it in gb }
        // Because both sets are non-empty at this point, union is at least 1.
        val union = ga.size + gb.size - shared
        return if (union != 0) shared.toDouble() / union else 0.0
    }

    private fun bigrams(text: String): Set<String> {
        // Non-letter and non-digit characters are removed first, so a bigram can join characters
        // that were separated by a space or a punctuation mark.
        val clean = text.filter { it.isLetterOrDigit() }
        if (clean.length < 2) return emptySet()
        return (0 until clean.length - 1).map { clean.substring(it, it + 2) }.toSet()
    }

    // ---- 切段 ----

    /**
     * 把 markdown 按标签行切成多段，返回 标签 → 正文。
     *
     * 标签行可带列表符、加粗、【】和括号注释，也可以是只写标签的标题行。
     * 认不出的行并进当前段；第一个标签之前的行丢掉。
     */
    fun segment(raw: String, labels: List<String>): Map<String, String> {
        val text = MarkdownRenderer.normalizeNewlines(raw)
        // Segments are keyed by label in first-seen order; a label that appears again appends to
        // the same builder.
        val out = LinkedHashMap<String, StringBuilder>()
        var current: String? = null

        for (line in text.lineSequence()) {
            val match = matchLabel(line, labels)
            if (match != null) {
                // A label line with no text after it still switches the current segment, so the
                // lines below it fill that segment.
                current = match.first
                if (match.second.isNotBlank()) {
                    out.getOrPut(match.first) { StringBuilder() }.append(match.second).append('\n')
                }
            } else if (current != null) {
                out.getOrPut(current) { StringBuilder() }.append(line).append('\n')
            }
        }
        // A label whose only following lines are blank still produces an entry, but its value is
        // an empty string after trimming.
        return out.mapValues { it.value.toString().trim() }
    }

    /**
     * 认一行是不是标签行。返回 (标签, 标签后的正文)。
     *
     * 标签只从 [names] 里认：
     * 发言正文里随手引用别人不该被当成新段落起点。
     */
    private fun matchLabel(line: String, names: List<String>): Pair<String, String>? {
        // Names are tried in list order with all three shapes for each name, and the first hit
        // returns.
        for (name in names) {
            val esc = Regex.escape(name)
            // 形状 1：标签后直跟冒号（可夹注释）。
            val colon = Regex("""^\s*(?:[-*+]\s*)?(?:\*\*|__)?\s*【?$esc】?\s*(?:\*\*|__)?(?:\s*[（(][^）)]*[）)])?\s*[:：]\s*(.*)$""")
            colon.find(line)?.let { return name to it.groupValues[1].trim() }

            // 形状 2：整行是 markdown 标题「## 标签」。
            if (Regex("""^\s*#{1,6}\s*【?$esc】?\s*$""").matches(line)) return name to ""

            // 形状 3：以【标签】或 [标签] 开头，后面是正文。
            Regex("""^\s*[-*+]?\s*[\[【]$esc[\]】]\s*(.*)$""").find(line)?.let {
                return name to it.groupValues[1].trim()
            }
        }
        return null
    }

    // ---- 内嵌 JSON 块 ----

    /**
     * 取定位标记之后、下一个标记之前的内容，去掉代码围栏行，
     * 返回第一个 `{` 到最后一个 `}` 之间的部分。
     */
    private fun extractJson(text: String, marker: String): String? {
        // Only the first occurrence of the marker is used.
        val idx = text.indexOf(marker)
        if (idx < 0) return null
        val tail = text.substring(idx + marker.length)
        // The region ends at the next occurrence of either marker, including a repeat of the same
        // marker, or at the end of the text.
        val end = listOf(RULE_MARKER, SYNC_MARKER).map { tail.indexOf(it) }
            .filter { it >= 0 }.minOrNull() ?: tail.length
        val region = tail.substring(0, end)
        val noFences = region.lines().filterNot { it.trim().startsWith("```") }.joinToString("\n")
        val start = noFences.indexOf('{')
        val last = noFences.lastIndexOf('}')
        // This returns null when the region has no '{', or no '}' after the first '{'.
        if (start < 0 || last <= start) return null
        return noFences.substring(start, last + 1)
    }

    /** 切段时丢掉 JSON 块，免得 `{` 被当成某段的正文。 */
    private fun stripJsonBlocks(text: String): String {
        // Markers are handled rule first, then sync, and each index is searched again in the
        // already shortened text.
        var out = text
        for (marker in listOf(RULE_MARKER, SYNC_MARKER)) {
            val idx = out.indexOf(marker)
            if (idx < 0) continue
            val tail = out.substring(idx + marker.length)
            val end = listOf(RULE_MARKER, SYNC_MARKER).map { tail.indexOf(it) }
                .filter { it >= 0 }.minOrNull() ?: tail.length
            // The marker and its region are dropped; everything from the next marker onward is
            // kept for the next pass.
            out = out.substring(0, idx) + tail.substring(end)
        }
        return out
    }

    /**
     * Malformed JSON, or valid JSON that is not an object, gives null.
     */
    private fun parseObject(json: String): JsonObject? =
        runCatching { llmJson.parseToJsonElement(json) as? JsonObject }.getOrNull()

    /**
     * A number, boolean or null value under the key gives null rather than its text.
     */
    private fun JsonObject.trimmedString(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()

    private fun parseRuleRevision(json: String): ParseResult<RuleRevision> {
        val obj = parseObject(json) ?: return ParseResult.Failed("不是合法的 JSON 对象")
        val remove = stringList(obj["remove"])
        val add = stringList(obj["add"])
        // Entries that are not objects, or that lack a non-empty name or definition, are dropped
        // without a warning.
        val irons = (obj["ironRules"] as? JsonArray).orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val name = o.trimmedString("name").orEmpty()
            val definition = o.trimmedString("definition").orEmpty()
            if (name.isEmpty() || definition.isEmpty()) null else IronRule(name, definition)
        }
        // ironReason is kept untrimmed; if it is absent or not a string, it becomes an empty
        // string.
        val reason = (obj["ironReason"] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()

        // At least one of the three lists must be non-empty for the revision to count.
        if (remove.isEmpty() && add.isEmpty() && irons.isEmpty()) {
            return ParseResult.Failed("废除、新增、铁律三项都是空的")
        }
        // The limit of three is checked after incomplete entries have been dropped.
        if (irons.size > 3) {
            return ParseResult.Failed("铁律最多 3 条，拿到 ${irons.size} 条")
        }
        return ParseResult.Ok(RuleRevision(remove, add, irons, reason))
    }

    private fun parseProfileSync(json: String): ParseResult<ProfileSync> {
        val obj = parseObject(json) ?: return ParseResult.Failed("不是合法的 JSON 对象")
        // Drifts without a name are dropped. Runs of whitespace in detail are collapsed to single
        // spaces, and a missing detail becomes an empty string.
        val drifts = (obj["drifts"] as? JsonArray).orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val name = o.trimmedString("name").orEmpty()
            val detail = ((o["detail"] as? JsonPrimitive)?.takeIf { it.isString }?.content)
                .orEmpty().replace(Regex("\\s+"), " ").trim()
            if (name.isEmpty()) null else DriftNote(name, detail)
        }
        return ParseResult.Ok(ProfileSync(drifts, stringList(obj["rules"])))
    }

    /**
     * A non-array value gives an empty list. Non-string elements, and strings that are empty after
     * whitespace collapsing, are dropped.
     */
    private fun stringList(el: JsonElement?): List<String> =
        (el as? JsonArray).orEmpty().mapNotNull {
            (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
                ?.replace(Regex("\\s+"), " ")?.trim()?.ifEmpty { null }
        }

    private fun hasColon(line: String): Boolean = '：' in line || ':' in line

    private fun afterColon(line: String): String {
        // The split happens at the first colon of either width, so later colons stay in the
        // returned text.
        val i = line.indexOfFirst { it == '：' || it == ':' }
        return if (i < 0) "" else line.substring(i + 1).trim()
    }
}
