/*
 * Launches each debug activity from an Intent with extras and checks their effect. The extras set
 * the scroll position on the board gallery and the real execution screen, the screen and variant
 * in the feature gallery, and the item in the settings gallery. The empty compose rule follows
 * whichever activity ActivityScenario starts, and use closes each scenario before the next launch.
 * The real execution case first writes a board through the app's artifact store so that the
 * exported HTML can be checked.
 */
package com.callerix.gravitywell.debug

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callerix.gravitywell.GravityWellApp
import com.callerix.gravitywell.core.domain.well.MilestoneStatus
import com.callerix.gravitywell.core.markdown.CommitteeDoc
import com.callerix.gravitywell.core.markdown.MilestoneDoc
import com.callerix.gravitywell.core.markdown.NavDocument
import com.callerix.gravitywell.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Each debug activity opens from an Intent and its extras take effect. */
@RunWith(AndroidJUnit4::class)
class DebugActivitiesTest {
    /**
     * This rule launches no activity itself; the scenarios started by launch provide the content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Builds an explicit Intent for A and adds each extra by its runtime type. Int and Boolean
     * values are added as they are, and every other value must be a String.
     */
    private inline fun <reified A : Activity> launch(vararg extras: Pair<String, Any>): ActivityScenario<A> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), A::class.java)
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        return ActivityScenario.launch(intent)
    }

    /**
     * Reads the current vertical scroll value of the only scrollable node; fetchSemanticsNode
     * fails if zero or several nodes match.
     */
    private fun scrolledTo(): Float = compose.onNode(hasScrollAction()).fetchSemanticsNode()
        .config[SemanticsProperties.VerticalScrollAxisRange].value()

    /**
     * True when the text of any node contains text.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun boardGalleryScrollsToScrollY() {
        launch<BoardGalleryActivity>("scrollY" to 600).use {
            compose.waitForIdle()
            // The scrollY extra of 600 must come back exactly as the scroll value.
            assertEquals(600f, scrolledTo())
        }
    }

    @Test
    fun featureGalleryShowsEachScreenInTheChosenVariant() {
        // The text expected on each screen in the variant chosen below.
        val expected = mapOf(
            "exploration" to "提炼出 3 条", "committee" to "委员会建议更新铁律", "execution" to "补执行之井测试",
            "intervention" to "把「做不完」写下来", "radar" to "引力井对齐度",
        )
        // getValue throws for a screen that has no variant, so both maps need the same keys.
        val variants = mapOf("exploration" to 1, "committee" to 3, "execution" to 2, "intervention" to 1, "radar" to 1)
        expected.forEach { (screen, text) ->
            launch<FeatureGalleryActivity>("screen" to screen, "variant" to variants.getValue(screen)).use {
                compose.waitForText(text)
            }
        }
    }

    @Test
    fun realExecutionExportsOnEnterAndScrollsTheBoard() {
        val app = ApplicationProvider.getApplicationContext<GravityWellApp>()
        val board = NavDocument(
            phaseName = "App 上线", generatedAt = "", baseline = null, totalWeeks = 9.0, spentWeeks = 7.0,
            remainingWeeks = 2.0, deadline = null,
            milestones = listOf(MilestoneDoc(1, "核心功能", MilestoneStatus.ACTIVE, 100)),
            focusText = "- 【手动】每天写一页", frozen = emptyList(), sentry = "连续三天没提交代码",
            committee = CommitteeDoc("聚焦很好。", "没有缓冲。"), updates = emptyList(),
        )
        // Writes the board the activity loads; runBlocking makes sure the write has finished
        // before the launch.
        runBlocking { app.container.data.artifacts.writeExecutionBoard(board, "首次生成", "首次生成") }
        launch<RealExecutionActivity>("scrollY" to 300, "export" to true).use {
            // Waits for the export notice before reading the file.
            compose.waitForText("看板已导出")
            // The exported HTML must contain the phase name; a missing file reads as null and then
            // as an empty string.
            assertTrue(runBlocking { app.container.workspace.read("执行看板.html") }.orEmpty().contains("App 上线"))
            // The scrollY extra of 300 also applies on this screen.
            assertEquals(300f, scrolledTo())
        }
    }

    @Test
    fun settingsGalleryScrollsToItem() {
        launch<SettingsGalleryActivity>("item" to 3).use {
            compose.waitForText("常驻提示预算")
            // After scrolling to item 3, no node may show the text 接口、密钥与数据迁移.
            assertTrue(!shown("接口、密钥与数据迁移"))
        }
    }
}
