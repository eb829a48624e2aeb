package com.callerix.gravitywell

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock

/**
 * The app's host for the README's run command (not part of `mvn test`): launches MainActivity
 * through GravityWellApp under Robolectric, performs the steps given in `-Dactions`, separated by
 * `|`, and writes PNGs of the window under target/run/.
 *
 * Steps: `click:TEXT` (the first node showing TEXT, scrolled into view), `type:N=TEXT` (replace the
 * text of the N-th text field; both wait for their node), `until:TEXT` (wait up to 60 s for TEXT to
 * show), `wait:MS` (also moves the device clock), `back`, `dump` (print every text on screen), `shot:NAME` (write
 * target/run/NAME.png).
 */
@RunWith(AndroidJUnit4::class)
class AppHost {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // elapsedRealtime starts near 0 under Robolectric; move it past the exit window of Home's back.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        val steps = System.getProperty("actions").orEmpty().split('|').map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps) {
            val verb = step.substringBefore(':')
            val arg = step.substringAfter(':', "")
            println("step: $step")
            when (verb) {
                "click" -> compose.clickText(arg)
                "type" -> compose.typeInto(arg.substringBefore('=').toInt(), arg.substringAfter('='))
                "until" -> compose.waitForText(arg, 60_000)
                "wait" -> { Thread.sleep(arg.toLong()); ShadowSystemClock.advanceBy(Duration.ofMillis(arg.toLong())); compose.waitForIdle() }
                "back" -> compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }.also { compose.waitForIdle() }
                "dump" -> compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
                    fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  | $it") }
                        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [${it}]") }
                        node.children.forEach(::walk)
                    }
                    walk(root)
                }
                "shot" -> println("png: " + writeWindowPng(compose.activity, File("target/run/$arg.png")).absolutePath)
                else -> error("unknown step: $step")
            }
            compose.waitForIdle()
        }
        println("png: " + writeWindowPng(compose.activity, File("target/run/window.png")).absolutePath)
    }
}
