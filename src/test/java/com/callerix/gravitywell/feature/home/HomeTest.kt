/*
 * Checks the Home screen: its status comes from workspace files, its entries open their screens,
 * and free text is routed or answered. Pressing back twice within a short window closes the app.
 * back() presses through the activity's OnBackPressedDispatcher on the UI thread and waits for
 * idle. say() types into the first text field and taps 开始.
 */
package com.callerix.gravitywell.feature.home

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callerix.gravitywell.MainActivity
import com.callerix.gravitywell.StandInRule
import com.callerix.gravitywell.clickText
import com.callerix.gravitywell.typeInto
import com.callerix.gravitywell.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Duration
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule(order = 0)
    val app = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    private fun say(text: String) {
        compose.typeInto(0, text)
        compose.clickText("开始")
    }

    @Test
    fun statusComesFromTheWorkspaceAndEntriesOpenTheirScreens() {
        app.write("铁律.md", "# 我的引力井铁律\n\n## 铁律 1：真实优先\n> 不假装没事\n")
        app.write("运营日志/2026-12-01.md", "# 报告\n")
        // Recreating the activity makes Home reread the files written after launch.
        compose.activityRule.scenario.recreate()
        // The status shows the name of the latest log file.
        compose.waitForText("2026-12-01")
        compose.clickText("铁律 1：真实优先")
        compose.waitForText("多轮追问")
        back()
        compose.clickText("设置")
        compose.waitForText("设置")
        back()
        compose.clickText("我陷入了某种状态")
        compose.waitForText("三步")
    }

    @Test
    fun freeTextIsRoutedAndBackTwiceCloses() {
        // 退出 with nothing to leave is answered with a message rather than a navigation.
        say("退出")
        compose.waitForText("没有需要退出的地方")
        say("我陷入了拖延")
        compose.waitForText("三步")
        compose.waitForText("拖延")
        back()
        compose.waitForText("或者直接说一句")
        // The exit window counts from elapsedRealtime, which starts near 0 under Robolectric.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        // The first back press on Home only shows the toast and keeps the activity. A second press
        // inside the window finishes it.
        back()
        assertEquals("再按一次返回键退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(compose.activity.isFinishing)
        back()
        assertTrue(compose.activity.isFinishing)
    }
}
