package com.callerix.gravitywell

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's host for the README's run command (not part of `mvn test`): launches MainActivity
 * through GravityWellApp under Robolectric, performs the steps given in `-Dactions`, separated by
 * `|`, and writes PNGs of the window under target/run/.
 *
 * Steps: `click:TEXT` (the first node showing TEXT, scrolled into view), `type:N=TEXT` (replace the
 * text of the N-th text field), `until:TEXT` (wait up to 60 s for TEXT to show), `wait:MS`, `back`,
 * `dump` (print every text on screen), `shot:NAME` (write target/run/NAME.png).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppHost {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val steps = System.getProperty("actions").orEmpty().split('|').map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps) {
            val verb = step.substringBefore(':')
            val arg = step.substringAfter(':', "")
            println("step: $step")
            when (verb) {
                "click" -> {
                    compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { i ->
                        runCatching { compose.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasText(arg, substring = true)) }
                    }
                    compose.onAllNodesWithText(arg, substring = true).onFirst().performClick()
                }
                "type" -> compose.onAllNodes(hasSetTextAction())[arg.substringBefore('=').toInt()]
                    .performTextReplacement(arg.substringAfter('='))
                "until" -> compose.waitUntil(60_000) {
                    compose.onAllNodesWithText(arg, substring = true).fetchSemanticsNodes().isNotEmpty()
                }
                "wait" -> { Thread.sleep(arg.toLong()); compose.waitForIdle() }
                "back" -> compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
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
