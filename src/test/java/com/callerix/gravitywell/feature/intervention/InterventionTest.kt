/*
 * Walks the quick intervention screen. Free text from Home opens it with a mode prefilled, and the
 * user changes mode and context. A run is then cancelled while its reply is held, and a reply with
 * too few steps is rejected. A retried three-step reply is logged to 干预记录.md, and its drift line
 * is added to 个人信息.md. gone() checks that no node contains a given text, matching substrings.
 */
package com.callerix.gravitywell.feature.intervention

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callerix.gravitywell.MainActivity
import com.callerix.gravitywell.StandInRule
import com.callerix.gravitywell.clickText
import com.callerix.gravitywell.typeInto
import com.callerix.gravitywell.waitForText
import java.time.LocalDate
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class InterventionTest {
    @get:Rule(order = 0)
    val app = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Holds only two of the three step headings, so it is rejected. Appending a third step and a
     * 新偏航模式 line makes a valid reply.
     */
    private val twoSteps = "### 第1步：物理动作（30秒）\n站起来，喝一杯水。\n### 第2步：核心自问（1分钟）\n我在逃避什么？"

    private fun gone(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()

    @Test
    fun aModeAndContextBecomeThreeStepsARecordAndADriftPattern() {
        compose.typeInto(0, "我陷入了焦虑")
        compose.clickText("开始")
        compose.waitForText("三步，先把自己从原地挪开")
        // The mode field is prefilled with 焦虑, taken from the phrase typed on Home.
        compose.onNode(hasSetTextAction() and hasText("焦虑")).assertExists()
        compose.clickText("拖延")
        compose.typeInto(1, "今天又拖到半夜，明天要交")
        // The stand-in holds its reply while this thread holds its lock: cancel the run meanwhile.
        synchronized(app.server) {
            app.server.enqueue("取消之后才到的回复")
            compose.clickText("开始")
            // Waits until the single request has reached the server, so the cancel hits a run that
            // is still in flight.
            compose.waitUntil(10_000) { compose.waitForIdle(); app.server.receivedBodies().size == 1 }
            compose.clickText("取消")
            assertTrue(gone("取消"))
        }
        app.server.enqueue(twoSteps)
        compose.clickText("开始")
        compose.waitForText("这次的输出格式不对")
        compose.waitForText("我在逃避什么？")
        app.server.enqueue("$twoSteps\n### 第3步：正向惯性（3分钟）\n打开文档写一句话。\n新偏航模式：等灵感：总想等状态好了再动手")
        // The card sits below the fold of a plain scrolling column: scroll it in before tapping.
        compose.onNodeWithText("再试一次").performScrollTo().performClick()
        compose.waitForText("记下了一个新的偏航模式")

        val today = LocalDate.now()
        val sent = app.server.receivedBodies().last()
        // The request carries the mode, the context and the 个人信息.md file section.
        assertTrue(sent.contains("拖延") && sent.contains("今天又拖到半夜，明天要交") && sent.contains("### 文件：个人信息.md"))
        val record = app.read("干预记录.md").orEmpty()
        assertTrue(record, record.contains("## 快速干预协议 - 拖延 - $today") && record.contains("### 第3步：正向惯性（3分钟）\n打开文档写一句话。"))
        // The new drift pattern is stored with today's date and the 干预发现 marker.
        assertTrue(app.read("个人信息.md").orEmpty().contains("（$today 干预发现）等灵感：总想等状态好了再动手"))

        // 再来一次 can match more than one node, so the last is tapped. The reset clears the result
        // card but keeps the 拖延 mode.
        compose.onAllNodes(hasText("再来一次")).onLast().performScrollTo().performClick()
        compose.waitForIdle()
        assertTrue(gone("已记入干预记录"))
        compose.onNode(hasSetTextAction() and hasText("拖延")).assertExists()
    }
}
