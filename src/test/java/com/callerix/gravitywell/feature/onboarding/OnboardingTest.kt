/*
 * With onboarded = false, launching opens onboarding, and the workspace (a template 铁律.md and
 * 运营日志.md) is already scaffolded by the first question. Two answers and two skips leave two answer
 * lines in 个人信息.md and mark onboarding completed in the settings store. Home then reports two
 * entries.
 */
package com.callerix.gravitywell.feature.onboarding

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callerix.gravitywell.MainActivity
import com.callerix.gravitywell.StandInRule
import com.callerix.gravitywell.clickText
import com.callerix.gravitywell.typeInto
import com.callerix.gravitywell.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    @get:Rule(order = 0)
    val app = StandInRule(onboarded = false)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallOpensOnboardingWhichScaffoldsAndStoresAnswers() {
        compose.waitForText("1 / 4")
        // The iron rules file still holds the template placeholder, which other screens treat as
        // having no rules.
        assertTrue(app.read("铁律.md")!!.contains("[名称]") && app.read("运营日志.md") != null)
        compose.typeInto(0, "小王，在读研究生")
        compose.clickText("下一题")
        compose.waitForText("2 / 4")
        compose.clickText("跳过")
        compose.waitForText("3 / 4")
        compose.clickText("跳过")
        compose.waitForText("4 / 4")
        compose.typeInto(0, "临近截止才开始")
        compose.clickText("完成")
        compose.waitForText("进入引力井")
        val profile = app.read("个人信息.md").orEmpty()
        // Each stored answer is one line opening with a full-width bracket, and skipped questions
        // add no line.
        assertEquals(2, profile.lines().count { it.startsWith("（") })
        assertTrue(profile.contains("初始录入）小王，在读研究生"))
        assertTrue(runBlocking { app.app.container.settingsStore.settings.first().onboardingCompleted })
        compose.clickText("进入引力井")
        compose.waitForText("已记 2 条")
    }
}
