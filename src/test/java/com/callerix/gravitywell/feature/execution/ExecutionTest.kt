package com.callerix.gravitywell.feature.execution

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callerix.gravitywell.MainActivity
import com.callerix.gravitywell.StandInRule
import com.callerix.gravitywell.clickText
import com.callerix.gravitywell.typeInto
import com.callerix.gravitywell.waitForText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The execution screen from Home against the stand-in. */
@RunWith(AndroidJUnit4::class)
class ExecutionTest {
    @get:Rule(order = 0)
    val app = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The JSON reply that generation accepts: phase, milestones, focuses, frozen items and sentry.
     * The regenerate step reuses it with a different phaseName.
     */
    private val draft = """{"phaseName":"MVP 打磨","goalType":"GENERIC","phaseStart":"2026-01-05","deadline":null,""" +
        """"milestones":[{"name":"需求冻结","status":"DONE"},{"name":"核心功能","status":"ACTIVE"}],""" +
        """"focuses":[{"text":"完成导出","desc":"本周","tag":"手动"}],"frozen":["新平台"],"sentry":"三天无提交"}"""
    /**
     * The second reply of a successful generate; these member judgements end up in the board file.
     */
    private val review = "**乔布斯**：聚焦对了。\n**芒格**：最大风险是拖延。"

    private fun rules() = app.write("铁律.md", "# 我的引力井铁律\n\n> 确立时间：2026-01-05\n\n## 铁律 1：真实优先\n> 宁可承认难受\n")

    @Test
    fun generateRefusedThenFailedThenBoardAndRegenerate() {
        compose.clickText("执行之井")
        compose.clickText("生成导航图")
        // With no iron rules, generation is refused before any request is made, and the screen
        // offers a way to exploration.
        compose.waitForText("请先勘探确立铁律")
        compose.waitForText("去勘探")
        rules()
        // A reply without JSON shows the format error instead of a board.
        app.server.enqueue("这次不给 JSON")
        compose.typeInto(0, "先把导出做完")
        compose.clickText("生成导航图")
        compose.waitForText("这次的导航图格式不对")
        // A successful generate takes two replies in order: the draft first, then the review.
        app.server.enqueue(draft)
        app.server.enqueue(review)
        compose.clickText("再试一次")
        compose.waitForText("MVP 打磨")
        val board = app.read("执行任务.md").orEmpty()
        assertTrue(board, board.contains("## 📍 当前阶段：MVP 打磨") && board.contains("**芒格**：最大风险是拖延。"))
        // The retry replayed the hint, which is the update's note.
        assertTrue(board, board.contains("| 首次生成 | 先把导出做完 |"))
        // Regenerating replaces the phase but keeps the first history row and adds a row whose
        // note is 重新生成.
        app.server.enqueue(draft.replace("MVP 打磨", "发布冲刺"))
        app.server.enqueue(review)
        compose.clickText("重新生成")
        compose.waitForText("发布冲刺")
        val again = app.read("执行任务.md").orEmpty()
        assertTrue(again, again.contains("| 首次生成 | 先把导出做完 |") && again.contains("| 重新生成 | 重新生成 |"))
    }

    private fun openBoard() {
        // The board is written before the screen opens, so the screen parses it and shows its
        // phase.
        app.write("执行任务.md", BOARD)
        compose.clickText("执行之井")
        compose.waitForText("MVP 打磨")
    }

    @Test
    fun aTodoIsAnalysedThenPlacedOrCancelled() {
        openBoard()
        compose.typeInto(0, "写使用说明")
        // An analysis with FOCUS placement. Choosing the recommended focus appends a 【手动】 line
        // that ends with the analysis reason.
        app.server.enqueue("""{"conflict":"直接支持","placement":"FOCUS","duration":"2小时","impact":"无","priority":"高","reason":"推进当前里程碑"}""")
        compose.clickText("分析")
        compose.waitForText("直接支持")
        compose.clickText("当前聚焦（推荐）")
        compose.waitForText("已加入「当前聚焦」")
        compose.waitForText("推进当前里程碑")
        assertTrue(app.read("执行任务.md").orEmpty().contains("- 【手动】写使用说明 — 推进当前里程碑\n"))

        compose.typeInto(0, "学日语")
        app.server.enqueue("不是 JSON")
        compose.clickText("分析")
        compose.waitForText("待办分析格式不对")
        // 再试一次 repeats the analysis, not the board.
        app.server.enqueue("""{"conflict":"无关","placement":"POOL","reason":"阶段外"}""")
        compose.clickText("再试一次")
        compose.waitForText("待办池（推荐）")
        compose.clickText("取消")
        compose.waitUntil { compose.onAllNodes(hasText("无关")).fetchSemanticsNodes().isEmpty() }
        assertFalse(app.read("执行任务.md").orEmpty().contains("学日语"))
    }

    @Test
    fun theBoardIsExportedAsHtml() {
        openBoard()
        compose.clickText("导出看板 HTML")
        compose.waitForText("已写入 执行看板.html")
        val html = app.read("执行看板.html").orEmpty()
        // The export embeds the board as JSON (its phaseName appears quoted) together with the
        // page script.
        assertTrue(html.contains("\"phaseName\": \"MVP 打磨\"") && html.contains("c.hide ||"))
    }
}

/** A board as MarkdownExporter writes it. */
internal const val BOARD = """# 执行之井

> 由引力井自动生成 · 2026-01-05 10:00

---

## 📍 当前阶段：MVP 打磨

**总时间窗口**：8 周
**已投入**：2 周 · **剩余**：6 周

## 🏁 里程碑

| 里程碑 | 状态 | 预计时间占比 |
|-------|------|------------|
| M1: 需求冻结 | ● 已完成 | 20% |

## 🎯 当前聚焦

- 【手动】完成导出 — 本周

## 🧊 冻结项目

- 新平台

## ⚠️ 偏航哨兵

## 👥 委员判断

---

## 更新历史
"""
