package com.callerix.gravitywell.core.markdown

import com.callerix.gravitywell.core.domain.well.GoalType
import com.callerix.gravitywell.core.domain.well.MilestoneStatus
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ExecutionParsersTest {
    private fun draft(json: String) = ExecutionParsers.parseExecutionDraft(json)

    @Test
    fun aDraftIsReadFromAFencedReplyAndPaddedToFourMilestones() {
        val ok = draft(
            "好的：\n```json\n" + """{"phaseName":"MVP 打磨","goalType":"工具迭代","phaseStart":"2026/1/5","deadline":"无硬截止",""" +
                """"milestones":[{"name":"可用","status":"done"},{"name":"实用","status":"进行中"},{"name":"优化","status":"??"}],""" +
                """"focuses":[{"text":"完成导出","desc":"本周","tag":"手动"},{"text":"  "}],"frozen":"新平台、直播"}""" + "\n```",
        ) as ParseResult.Ok
        val d = ok.value
        assertEquals(GoalType.TOOLING, d.goalType)
        // 2026/1/5 is read as a date even though the month and day have a single digit.
        assertEquals(LocalDate.of(2026, 1, 5), d.phaseStart)
        // The phrase standing for no hard deadline gives a null deadline.
        assertNull(d.deadline)
        // Frozen items are split on the Chinese enumeration comma.
        assertEquals(listOf("新平台", "直播"), d.frozen)
        assertEquals(2, d.warnings.size) // "??" status, three milestones
        val ms = ExecutionParsers.normalizeMilestones(d)
        // Three milestones are padded to four, with the fourth named 发布. done maps to DONE, 进行中 to
        // ACTIVE, and the unknown ?? to PENDING, as does the padded one.
        assertEquals(listOf("可用", "实用", "优化", "发布"), ms.map { it.name })
        assertEquals(listOf(MilestoneStatus.DONE, MilestoneStatus.ACTIVE, MilestoneStatus.PENDING, MilestoneStatus.PENDING), ms.map { it.status })
        // Renders the focuses to text and parses them back. A single line survives, so the blank
        // focus is dropped.
        val focus = ExecutionParsers.parseFocusLines(ExecutionParsers.renderFocusText(d.focuses)).single()
        assertEquals(FocusLine(tag = "手动", text = "完成导出", desc = "本周"), focus)
    }

    @Test
    fun aDraftWithoutItsStructureFails() {
        // Each of these drafts lacks one required part: JSON at all, a phaseName, milestones as a
        // list, a milestone name, or a non-empty focus list.
        assertTrue(draft("今天不想写 JSON") is ParseResult.Failed)
        assertTrue(draft("""{"milestones":[{"name":"a"}],"focuses":[{"text":"b"}]}""") is ParseResult.Failed)
        assertTrue(draft("""{"phaseName":"p","milestones":"a、b","focuses":[{"text":"b"}]}""") is ParseResult.Failed)
        assertTrue(draft("""{"phaseName":"p","milestones":[{"status":"DONE"}],"focuses":[{"text":"b"}]}""") is ParseResult.Failed)
        assertTrue(draft("""{"phaseName":"p","milestones":[{"name":"a"}],"focuses":[]}""") is ParseResult.Failed)
    }

    @Test
    fun reviewAndTodoAnalysis() {
        // A bold label, a list item and a half-width colon are all accepted. A continuation line
        // is joined to the previous speaker's text with a space.
        val review = ExecutionParsers.parseExecutionReview("- **乔布斯**：聚焦对了。\n还要更少。\n芒格: 风险是拖延。") as ParseResult.Ok
        assertEquals(ExecutionReview("聚焦对了。 还要更少。", "风险是拖延。", emptyList()), review.value)
        // Text with no member labels fails.
        assertTrue(ExecutionParsers.parseExecutionReview("看起来不错。") is ParseResult.Failed)

        val todo = ExecutionParsers.parseTodoAnalysis("""{"placement":"以后再说","reason":"阶段外"}""", " 学日语 ") as ParseResult.Ok
        assertEquals(TodoPlacement.POOL, todo.value.placement)
        assertEquals("学日语", todo.value.todo)
        assertEquals(1, todo.value.warnings.size)
        // This reply, with placement FOCUS and no reason, fails.
        assertTrue(ExecutionParsers.parseTodoAnalysis("""{"placement":"FOCUS"}""", "x") is ParseResult.Failed)
    }
}
