/*
 * Checks OutputParsers.parseRadar. A report needs six numbered sections, one for each
 * RADAR_DIMENSIONS entry and each with a body, plus an optional covered-period line. Profile
 * supplement JSON is read only after its marker, and problems there only warn.
 */
package com.callerix.gravitywell.core.markdown

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RadarParserTest {
    /**
     * Builds a report: a period line, then the first count dimensions as numbered headings with
     * one-line bodies, then tail.
     */
    private fun report(count: Int = 6, tail: String = "") = (listOf("**覆盖时段**：本周一到周五") +
        OutputParsers.RADAR_DIMENSIONS.take(count).mapIndexed { i, d -> "## ${i + 1}. $d\n第${i + 1}维。" }).joinToString("\n") + tail

    private fun ok(raw: String) = (OutputParsers.parseRadar(raw) as ParseResult.Ok).value

    @Test
    fun sixSectionsWithBodiesAreRequired() {
        val parsed = ok(report())
        assertEquals("本周一到周五", parsed.period)
        assertEquals("第6维。", parsed.sections[5].body.trim())
        // Without the period line the period is empty, and the parse still succeeds.
        assertEquals("", ok(report().substringAfter('\n')).period)
        // Five sections, or a section with an empty body, fail.
        assertTrue(OutputParsers.parseRadar(report(5)) is ParseResult.Failed)
        assertTrue(OutputParsers.parseRadar(report().replace("第3维。", "")) is ParseResult.Failed)
        // A heading that is not the dimension's name only warns.
        assertTrue(ok(report().replace("精力与情绪", "状态")).warnings.any { it.contains("精力与情绪") })
    }

    @Test
    fun theProfileSupplementFollowsItsMarkerAndBadJsonOnlyWarns() {
        // The first entry is kept with its whitespace collapsed; the second is dropped and counted
        // in a warning.
        val json = """{"entries":[{"section":"偏航模式","content":"临近  截止才开始"},{"section":"杂项","content":"x"}]}"""
        val parsed = ok(report(tail = "\n【画像补充】\n```json\n$json\n```"))
        assertEquals(listOf(ProfileEntrySuggestion("偏航模式", "临近 截止才开始")), parsed.profileEntries)
        assertEquals(6, parsed.sections.size)
        assertTrue(parsed.warnings.any { it.contains("1 条格式不对") })
        // Without the marker the JSON is not read; with bad JSON the report still stands.
        assertTrue(ok(report(tail = "\n$json")).profileEntries.isEmpty())
        // Invalid JSON after the marker leaves the entries empty and adds a warning, while the
        // sections still parse.
        val bad = ok(report(tail = "\n【画像补充】\n{\"entries\":[oops}"))
        assertTrue(bad.profileEntries.isEmpty() && bad.warnings.any { it.contains("不是合法的 JSON") })
    }
}
