/*
 * Turns a diary text into a drift report through the radar screen. The report is refused with
 * RadarRun.PRECONDITION_MESSAGE while no iron rules exist, and it can be stopped while its reply
 * is held. A reply missing dimensions is rejected and set aside. Once a full report arrives, it is
 * written to the day's log file, indexed as a row in 運營日志.md and its 【画像补充】 entries are added to
 * 个人信息.md. A second diary on the same day is refused.
 */
package com.callerix.gravitywell.feature.radar

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callerix.gravitywell.MainActivity
import com.callerix.gravitywell.StandInRule
import com.callerix.gravitywell.clickText
import com.callerix.gravitywell.core.session.RadarRun
import com.callerix.gravitywell.typeInto
import com.callerix.gravitywell.waitForText
import java.time.LocalDate
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RadarTest {
    @get:Rule(order = 0)
    val app = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A coverage line, then six numbered sections, then a 【画像补充】 JSON block. For example, index 5
     * yields "## 6. 紧急调整建议" followed by "第6维的判断。".
     */
    private val report = (listOf("覆盖时段：本周一到周五") +
        listOf("引力井对齐度", "关键决策记录", "精力与情绪", "时间-价值三大偏差", "舒适但错误航向", "紧急调整建议")
            .mapIndexed { i, d -> "## ${i + 1}. $d\n第${i + 1}维的判断。" } +
        "【画像补充】" + """{"entries":[{"section":"偏航模式","content":"临近截止才开始"}]}""").joinToString("\n")

    private fun submit(diary: String) {
        compose.typeInto(0, diary)
        compose.clickText("开始分析")
    }

    @Test
    fun diaryBecomesTheDaysLogIndexRowAndProfileEntries() {
        compose.clickText("把一段日常描述变成航向偏移报告")
        submit("周一写代码，周三开了一整天会")
        compose.waitForText(RadarRun.PRECONDITION_MESSAGE)
        compose.waitForText("去勘探")

        app.write("铁律.md", "# 我的引力井铁律\n\n> 确立时间：2026-01-05\n\n## 铁律 1：真实优先\n> 宁可承认难受\n")
        // The stand-in holds its reply while this thread holds its lock: stop the run meanwhile.
        synchronized(app.server) {
            app.server.enqueue("停下之后才到的回复")
            compose.clickText("开始分析")
            // Waits until the request has arrived, so the stop hits a running call.
            compose.waitUntil(10_000) { compose.waitForIdle(); app.server.receivedBodies().size == 1 }
            compose.clickText("停止")
            assertTrue(compose.onAllNodes(hasText("停止")).fetchSemanticsNodes().isEmpty())
        }
        // Only one of the six sections is present, so the reply is rejected and its raw text kept.
        app.server.enqueue("## 1. 引力井对齐度\n只写了一段")
        compose.clickText("开始分析")
        compose.waitForText("原文已另存")
        compose.waitForText("只写了一段")
        app.server.enqueue(report)
        compose.clickText("重试")
        compose.waitForText("再写一篇")

        val today = LocalDate.now()
        assertTrue(app.server.receivedBodies().last().contains("周三开了一整天会"))
        assertTrue(app.read("运营日志/$today.md").orEmpty().contains("## 6. 紧急调整建议\n第6维的判断。"))
        // The index row holds the date, the coverage line and a link to that day's log file.
        assertTrue(app.read("运营日志.md").orEmpty().contains("|---|---|---|\n| $today | 本周一到周五 | [$today.md](运营日志/$today.md) |"))
        assertTrue(app.read("个人信息.md").orEmpty().contains("（$today 发现）临近截止才开始"))

        compose.clickText("再写一篇")
        submit("又写了一篇")
        // Only one log is kept per day, so the second submission is refused.
        compose.waitForText("今天的运营日志已经存过了")
    }
}
