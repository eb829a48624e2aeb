/*
 * Launches MainActivity under Robolectric and checks three things: the application class is
 * GravityWellApp, a node with the text 引力井 appears, and the drawn window holds more than one
 * colour.
 */
package com.callerix.gravitywell

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchesThroughTheAppAndDraws() {
        assertTrue(compose.activity.application is GravityWellApp)
        compose.waitForText("引力井")
        val bitmap = windowBitmap(compose.activity)
        // Samples pixels on a 40 px grid across the window, so a blank window would give a set
        // with a single colour.
        val colors = (0 until bitmap.height step 40).flatMap { y -> (0 until bitmap.width step 40).map { x -> bitmap.getPixel(x, y) } }.toSet()
        assertTrue("window drew more than one colour", colors.size > 1)
    }
}
