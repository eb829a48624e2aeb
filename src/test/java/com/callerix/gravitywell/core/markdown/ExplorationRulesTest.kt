/*
 * Checks OutputParsers.parseExplorationRules. Lead-ins, headings, fences, numbering and
 * decorations around the iron rules are skipped, and anything else fails with a reason that quotes
 * it or states the problem.
 */
package com.callerix.gravitywell.core.markdown

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ExplorationRulesTest {
    private fun failure(raw: String) = (OutputParsers.parseExplorationRules(raw) as ParseResult.Failed).reason

    @Test
    fun leadInsHeadingsAndDecorationsAreSkippedAroundTheRules() {
        // Covers a lead-in, a heading, fences, a numbered bold name, a prefix with a rule number,
        // corner quotes and a trailing horizontal rule.
        val raw = "以下是提炼出的铁律：\n## 铁律\n```\n1. **真实优先**：宁可承认难受\n- 铁律 2：产出导向: 「每天先交付一件事」\n```\n---\n"
        val ok = OutputParsers.parseExplorationRules(raw) as ParseResult.Ok
        assertEquals(listOf(IronRule("真实优先", "宁可承认难受"), IronRule("产出导向", "每天先交付一件事")), ok.value)
    }

    @Test
    fun anythingElseIsRefusedRatherThanMended() {
        assertTrue(failure("好的，我来总结一下\n真实优先：宁可承认难受").contains("好的"))
        assertTrue(failure("真实优先：").contains("没有一句定义"))
        assertTrue(failure("我的想法：").contains("没有一句定义"))
        // Four rules fail, and the reason gives the count.
        assertTrue(failure((1..4).joinToString("\n") { "r$it：d" }).contains("4 条"))
        assertTrue(failure("以下是铁律：\n").contains("没有解析到"))
    }
}
