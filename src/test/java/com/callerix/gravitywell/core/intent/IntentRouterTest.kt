/*
 * Checks that IntentRouter.route maps free text to an Intent by keyword, with earlier rules taking
 * precedence over later ones.
 */
package com.callerix.gravitywell.core.intent

import com.callerix.gravitywell.core.skill.SubsystemId
import org.junit.Assert.assertEquals
import org.junit.Test

class IntentRouterTest {
    private val router = IntentRouter(initialized = true)

    @Test
    fun keywordsRouteInPrecedenceOrder() {
        assertEquals(Intent.Quit, router.route("我要退出勘探"))
        assertEquals(Intent.Home, router.route("初始化"))
        // The same word gives Home once initialized and Initialize otherwise, so the initialized
        // flag decides this route.
        assertEquals(Intent.Initialize, IntentRouter(initialized = false).route("初始化"))
        assertEquals(Intent.Intervention("完美主义"), router.route("我陷入了：完美主义。"))
        assertEquals(Intent.AddTodo("写周报"), router.route("加待办：写周报"))
        assertEquals(Intent.Open(SubsystemId.EXECUTION), router.route("看看导航图"))
        assertEquals(Intent.Open(SubsystemId.COMMITTEE), router.route("开个季度会议"))
        assertEquals(Intent.Open(SubsystemId.EXPLORATION), router.route("开始！"))
        assertEquals(Intent.Open(SubsystemId.RADAR), router.route("今天写了两小时代码"))
        // Input made only of whitespace routes to Home.
        assertEquals(Intent.Home, router.route("   "))
    }
}
