/*
 * Checks OutputParsers.parseIntervention. A reply must hold three numbered step headings, each
 * with a body, and these become an InterventionRecord. A drift line at the end may name a new
 * drift pattern.
 */
package com.callerix.gravitywell.core.markdown

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InterventionParserTest {
    /**
     * Step headings accept a space around the number and an optional parenthetical.
     */
    private val steps = "### 第1步：物理动作（30秒）\n站起来。\n### 第2步：核心自问（1分钟）\n我在逃避什么？\n### 第 3 步：正向惯性\n写一句话。"
    private val day = LocalDate.of(2026, 1, 5)

    /**
     * The pattern name is passed padded with spaces; the record stores it trimmed.
     */
    private fun parse(raw: String) = OutputParsers.parseIntervention(raw, " 拖延 ", day)

    @Test
    fun threeNumberedStepsWithBodiesAreRequired() {
        val record = (parse(steps) as ParseResult.Ok).value.record
        assertEquals(InterventionRecord("拖延", day, "站起来。", "我在逃避什么？", "写一句话。"), record)
        // Each of these fails: dropping step 3, writing a step number in words, or emptying a
        // step's body.
        assertTrue(parse(steps.substringBefore("\n### 第 3 步")) is ParseResult.Failed)
        assertTrue(parse(steps.replace("第2步", "第二步")) is ParseResult.Failed)
        assertTrue(parse(steps.replace("我在逃避什么？", "")) is ParseResult.Failed)
        // A long core question only warns.
        assertTrue((parse(steps.replace("我在逃避什么？", "问".repeat(21))) as ParseResult.Ok).value.warnings.isNotEmpty())
    }

    @Test
    fun theLastDriftLineNamesANewPatternOrNone() {
        fun drift(line: String) = (parse("$steps\n$line") as ParseResult.Ok).value.newDrift
        // With two drift lines, the last one wins. Its text splits at the next full-width colon
        // into a name and a description.
        assertEquals(DriftFinding("等灵感", "总想等状态好了再动手"), drift("新偏航模式：无\n**新偏航模式**：等灵感：总想等状态好了再动手"))
        // A half-width colon with no description gives an empty description.
        assertEquals(DriftFinding("刷手机", ""), drift("新偏航模式: 刷手机"))
        // 无 on its own gives no finding.
        assertNull(drift("新偏航模式：无"))
        // The drift line is taken out before the steps are split, so it is not part of step 3.
        assertEquals("写一句话。", (parse("$steps\n新偏航模式：无") as ParseResult.Ok).value.record.positiveInertia)
    }
}
