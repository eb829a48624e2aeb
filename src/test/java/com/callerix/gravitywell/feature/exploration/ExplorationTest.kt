/*
 * Covers the exploration chat opened from Home. Each question comes from a queued reply. Refining
 * turns the conversation into iron rules: a refine reply that is rejected shows an error and sets
 * its raw text aside, while an accepted one offers its rules to confirm or put off. Confirming
 * writes 铁律.md, 勘探记录.md and 个人信息.md. The server keeps every request body, which lets the tests
 * check what history each call sent, including when a saved session is continued or restarted.
 */
package com.callerix.gravitywell.feature.exploration

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callerix.gravitywell.MainActivity
import com.callerix.gravitywell.StandInRule
import com.callerix.gravitywell.clickText
import com.callerix.gravitywell.typeInto
import com.callerix.gravitywell.waitForText
import com.callerix.gravitywell.core.session.SessionMessage
import com.callerix.gravitywell.core.session.SessionState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ExplorationTest {
    @get:Rule(order = 0)
    val app = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun chatRefineIntoRulesAndConfirm() {
        // The opening question is requested as soon as the screen opens, so its reply must be
        // queued before the click.
        app.server.enqueue("先说说：最近最让你在意的一件事是什么？")
        compose.clickText("多轮对话，确立三条铁律")
        compose.waitForText("最让你在意")
        compose.waitForText("第 1 问")
        app.server.enqueue("它为什么重要？")
        compose.typeInto(0, "把我的应用做完上线")
        compose.clickText("发送")
        compose.waitForText("它为什么重要")
        compose.waitForText("第 2 问")

        // This refine reply is rejected as malformed, and its raw text is kept aside; the retry's
        // two "name：text" lines give 2 rules.
        app.server.enqueue("好的，这是我的总结\n真实优先：宁可承认难受")
        compose.clickText("提炼")
        compose.waitForText("提炼结果格式不对")
        compose.waitForText("原文已另存")
        app.server.enqueue("真实优先：宁可承认难受\n产出导向：每天先完成一件能被看见的事")
        compose.clickText("重试")
        compose.waitForText("提炼出 2 条铁律")
        // Putting off the offer discards it; refining again with a heading line and one bulleted
        // rule gives 1 rule.
        compose.clickText("稍后再说")
        app.server.enqueue("以下是提炼的铁律：\n- 真实优先：宁可承认难受，也不假装没事")
        compose.clickText("提炼")
        compose.waitForText("提炼出 1 条铁律")
        compose.clickText("确认写入")
        compose.waitForText("铁律已经立好了")

        assertTrue(app.read("铁律.md")!!.contains("## 铁律 1：真实优先"))
        assertTrue(app.read("勘探记录.md")!!.contains("把我的应用做完上线"))
        assertTrue(app.read("个人信息.md")!!.contains("铁律 1「真实优先」"))
        // The second request carries the first question as history, and the last request is the
        // refine prompt.
        val bodies = app.server.receivedBodies()
        assertTrue(bodies[1].contains("最让你在意") && bodies.last().contains("提炼成 1 到 3 条铁律"))
    }

    @Test
    fun aSavedSessionIsOfferedToContinueOrRestart() {
        val store = app.app.container.sessionStore
        runBlocking {
            // A saved exploration session with two user turns, which is why the screen reports 2
            // questions so far.
            store.save(SessionState("exploration", "EXPLORATION", listOf(
                SessionMessage("user", "开始勘探。"), SessionMessage("assistant", "你最近在忙什么？"),
                SessionMessage("user", "写论文"), SessionMessage("assistant", "论文里最难的是什么？"),
            )))
        }
        // The start date shown in the resume offer comes from this status file.
        app.write("勘探状态.md", "# 勘探状态\n\n> 开始时间：2026-01-05\n")
        compose.clickText("多轮对话，确立三条铁律")
        compose.waitForText("已进行 2 问，开始于 2026-01-05")
        compose.clickText("继续")
        app.server.enqueue("为什么开头难？")
        compose.typeInto(0, "开头")
        compose.clickText("发送")
        compose.waitForText("为什么开头难")
        // Continuing sends the saved history along with the new answer.
        assertTrue(app.server.receivedBodies().last().contains("论文里最难的是什么"))

        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.clickText("多轮对话，确立三条铁律")
        app.server.enqueue("先说说：你想立什么规矩？")
        compose.clickText("重新开始")
        compose.waitForText("你想立什么规矩")
        // Restarting sends none of the saved history, and the store then holds just two messages
        // in place of the four saved ones.
        assertFalse(app.server.receivedBodies().last().contains("写论文"))
        assertEquals(2, runBlocking { store.load("exploration") }!!.messages.size)
    }
}
