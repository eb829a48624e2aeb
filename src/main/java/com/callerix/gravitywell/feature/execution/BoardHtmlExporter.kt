/*
 * Turns a well-board UI state into a standalone HTML board by rewriting parts of the board
 * template's script. render serializes the board into one JSON config, swaps it in for the
 * template's config block, then rewrites fixed script lines so the header, deadline, update time
 * and list items read from that config with HTML escaping. Required lines go through replaceOnce,
 * which throws IOException when the template no longer matches. Optional lines go through
 * replaceOptional and are left untouched when absent. Each step works on the string returned by
 * the step before.
 */
package com.callerix.gravitywell.feature.execution

import com.callerix.gravitywell.core.domain.well.MilestoneStatus
import com.callerix.gravitywell.core.skill.SkillAsset
import com.callerix.gravitywell.core.skill.SkillAssetRegistry
import com.callerix.gravitywell.feature.well.WellBoardUiState

import java.io.IOException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import com.callerix.gravitywell.core.domain.well.TimelineStatus

/**
 * 把看板状态渲染成带样式的 HTML 看板：读取看板模板，就地替换其中的配置区
 * 和几行约定好的读取语句，样式跟模板一字不动走。
 */
class BoardHtmlExporter(private val assets: SkillAssetRegistry) {

    /**
     * Each replacement acts on the first match only. A template missing the config block or any of
     * the three required lines makes the whole call throw IOException instead of returning a
     * partial board.
     */
    suspend fun render(board: WellBoardUiState): String {
        var html = assets.read(SkillAsset.TEMPLATE_BOARD)
        html = replaceOnce(html, CONFIG_AREA, configArea(board), "配置区")
        html = replaceOnce(
            html,
            HEADER_META_LINE,
            "document.getElementById('headerMeta').textContent = c.headerMeta;",
            "headerMeta",
        )
        html = replaceOnce(
            html,
            ENERGY_STATUS_LINE,
            "document.getElementById('energyStatus').textContent = c.deadlineLine;",
            "energyStatus",
        )
        // Besides the timestamp, this replacement injects the loop that hides every id listed in
        // config.hide. Hiding empty sections therefore depends on this line being present.
        html = replaceOnce(
            html,
            LAST_UPDATED_LINE,
            "document.getElementById('lastUpdated').textContent = '上次更新：' + c.updatedAt;\n" +
                "  (c.hide || []).forEach(function (id) {\n" +
                "    var el = document.getElementById(id);\n" +
                "    if (el) el.style.display = 'none';\n" +
                "  });",
            "lastUpdated",
        )
        // 以下几处模板要是不带也不算失败
        html = replaceOptional(
            html,
            FOCUS_LINE,
            "return '<li><span class=\"tag ' + f.tagClass + '\">' + ${escapedText("f.tag")} + '</span> <strong>' + ${escapedText("f.text")} + '</strong>' + (f.desc ? ' — ' + ${escapedText("f.desc")} : '') + '</li>';",
        )
        // The replacement shows the completion-standard block only when m.standard is non-empty.
        // configOf sends an empty string for a missing standard, so the block is skipped.
        html = replaceOptional(
            html,
            MILESTONE_STANDARD_LINE,
            "(m.standard ? '<div class=\"ms-standard\"><b>完成标准：</b>' + ${escapedText("m.standard")} + '</div>' : '') +",
        )
        html = replaceOptional(
            html,
            MILESTONE_TASKS_LINE,
            "(tasksHtml ? '<ul class=\"ms-tasks\">' + tasksHtml + '</ul>' : '') +",
        )
        return html
    }

    /**
     * Emits the same header comment shape and "const config = {" opening that CONFIG_AREA looks
     * for, so the produced block has the form the pattern matches.
     */
    private fun configArea(board: WellBoardUiState): String = buildString {
        append("// ===== 配置区：由「引力井」App 生成，重新生成导航图时整份覆盖 =====\n")
        append("const config = ")
        append(encodeConfig(board))
        append(";")
    }

    private fun encodeConfig(board: WellBoardUiState): String =
        CONFIG_JSON.encodeToString(JsonObject.serializer(), configOf(board))
            .replace("<", "\\u003c")
            .replace("\u2028", "\\u2028")  // 转义 <、U+2028、U+2029 后再嵌进脚本
            .replace("\u2029", "\\u2029")

    private fun configOf(board: WellBoardUiState): JsonObject =
        buildJsonObject {
            put("phaseName", board.phaseName)
            // Null and blank baselines both end up as the dash text.
            put(
                "headerMeta",
                board.baseline?.takeIf(String::isNotBlank)?.let { "数据基准：$it" } ?: "数据基准：—",
            )
            put("background", buildJsonObject {
                put("source", board.background.source.orDash())
                put("decision", board.background.decision.orDash())
                put("lever", board.background.lever.orDash())
                put("quote", board.background.quote.orDash())
            })
            put("totalWeeks", board.totalWeeks)
            put("spentWeeks", board.spentWeeks)
            put("remainingWeeks", board.remainingWeeks)
            put("deadlineLine", board.deadlineLine ?: "无硬截止")
            put("history", board.timeline.toJsonArray { t ->
                put("date", t.date)
                put("event", t.event)
                put("status", t.status.htmlClass)
            })
            put("milestones", board.milestones.toJsonArray { m ->
                put("done", milestoneDone(m.status))
                put("name", m.name)
                put("period", m.period.orDash())
                put("standard", m.standard.orEmpty())
                put("tasks", m.tasks.strings())
            })
            put("focuses", board.focuses.toJsonArray { f ->
                put("text", f.text)
                // 标签为空时退回到标签种类的默认文案
                put("tag", f.tag?.takeIf(String::isNotBlank) ?: f.tagKind.label)
                put("tagClass", f.tagKind.htmlClass)
                put("desc", f.desc.orEmpty())
            })
            put("frozen", board.frozen.strings())
            put("risks", board.risks.toJsonArray { r ->
                put("name", r.name)
                put("detail", r.detail.orEmpty())
                put("prevention", r.prevention.orEmpty())
            })
            put("rules", board.rules.toJsonArray { r ->
                put("name", r.name)
                put("freq", r.freq.orEmpty())
                put("status", r.status.orEmpty())
            })
            put("sentry", board.sentry.orEmpty())
            put("committee", buildJsonObject {
                put("jobs", board.committee?.jobs.orEmpty())
                put("munger", board.committee?.munger.orEmpty())
            })
            put("updatedAt", board.updatedAt.ifBlank { "—" })
            // 拿不出的板块给 id，模板统一藏起来
            put("hide", board.hiddenSections().strings())
        }

    private fun WellBoardUiState.hiddenSections(): List<String> = buildList {
        // Risks and rules share one card, so rrCard is hidden only when both lists are empty. With
        // one risk and no rules, the card stays visible.
        if (background.isEmpty) add("bgCard")
        if (timeline.isEmpty()) add("historyCard")
        if (frozen.isEmpty()) add("frozenCard")
        if (risks.isEmpty() && rules.isEmpty()) add("rrCard")
        if (!showSentry) add("sentrySection")
        if (!showCommittee) add("committeeSection")
    }

    /**
     * Null, empty and whitespace-only strings all become "—". Any other string is returned
     * unchanged.
     */
    private fun String?.orDash(): String = if (isNullOrBlank()) "—" else this

    // 生成一段 JS 表达式，把文字里的 HTML 特殊字符换成字符实体后再拼进标记
    private fun escapedText(expr: String): String =
        "String($expr).replace(/[&<>\"']/g, function (ch) { return '&#' + ch.charCodeAt(0) + ';'; })"

    /**
     * Each element gets its own buildJsonObject, filled by the caller's lambda. Element order is
     * preserved.
     */
    private inline fun <T> List<T>.toJsonArray(build: JsonObjectBuilder.(T) -> Unit) =
        JsonArray(map { buildJsonObject { build(it) } })

    private fun List<String>.strings() = JsonArray(map(::JsonPrimitive))

    private fun milestoneDone(status: MilestoneStatus) = when (status) {
        MilestoneStatus.DONE -> JsonPrimitive(true)
        MilestoneStatus.ACTIVE -> JsonPrimitive("active")
        MilestoneStatus.PENDING -> JsonPrimitive(false)
    }

    companion object {
        /**
         * With pretty printing, the closing brace of the top-level object sits on its own line.
         * That yields the "\n};" ending that CONFIG_AREA's lazy match stops at.
         */
        private val CONFIG_JSON = Json { prettyPrint = true }

        // 配置区注释的等号个数不固定，整段换到 `};` 为止
        private val CONFIG_AREA =
            Regex("// =+ 配置区[^\\n]*\\nconst config = \\{.*?\\n\\};", RegexOption.DOT_MATCHES_ALL)
        /**
         * [^;]* stops at the first semicolon, so only the single assignment statement is replaced.
         */
        private val HEADER_META_LINE = Regex("document\\.getElementById\\('headerMeta'\\)\\.textContent = [^;]*;")
        private val ENERGY_STATUS_LINE = Regex("document\\.getElementById\\('energyStatus'\\)\\.textContent = [^;]*;")
        private val LAST_UPDATED_LINE = Regex("document\\.getElementById\\('lastUpdated'\\)\\.textContent = [^;]*;")
        /**
         * This matches the template's plain version, which joins the tag, text and description
         * without escaping and always adds the dash. The replacement escapes all three and adds
         * the dash only when desc is non-empty.
         */
        private val FOCUS_LINE = Regex(
            "return '<li><span class=\"tag ' \\+ f\\.tagClass \\+ '\">' \\+ f\\.tag \\+ '</span> <strong>' \\+" +
                " f\\.text \\+ '</strong> — ' \\+ f\\.desc \\+ '</li>';",
        )
        private val MILESTONE_STANDARD_LINE = Regex(
            "'<div class=\"ms-standard\"><b>完成标准：</b>' \\+ m\\.standard \\+ '</div>' \\+",
        )
        private val MILESTONE_TASKS_LINE = Regex(
            "'<ul class=\"ms-tasks\">' \\+ tasksHtml \\+ '</ul>' \\+",
        )

        private fun replaceOnce(
            text: String,
            pattern: Regex,
            replacement: String,
            label: String,
        ): String {
            // The message carries the label and the raw regex, which identifies the template
            // section that no longer matches.
            val match = pattern.find(text)
                ?: throw IOException(
                    "看板模板的「$label」结构变了，导出器认不出来（找不到 ${pattern.pattern}）",
                )
            return text.replaceRange(match.range, replacement)
        }

        private fun replaceOptional(text: String, pattern: Regex, replacement: String): String {
            // If the template lacks this line, the text is returned unchanged.
            val match = pattern.find(text) ?: return text
            return text.replaceRange(match.range, replacement)
        }
    }
}

/**
 * Maps each timeline status to the class name written into the status field of every history
 * entry.
 */
internal val TimelineStatus.htmlClass: String
    get() = when (this) {
        TimelineStatus.DONE -> "done"
        TimelineStatus.CURRENT -> "current"
        TimelineStatus.PLANNED -> "planned"
    }
