package com.callerix.gravitywell

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement

/** Waits until a node showing [text] exists (lazy lists compose only what is on screen). */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000) = waitUntil(timeoutMs) {
    scrollTo(text)
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

/** Scrolls every scrollable container towards the first node showing [text]. */
fun ComposeTestRule.scrollTo(text: String) {
    val scrollables = onAllNodes(hasScrollToNodeAction())
    scrollables.fetchSemanticsNodes().indices.forEach { i ->
        runCatching { scrollables[i].performScrollToNode(hasText(text, substring = true)) }
    }
}

/** Clicks the first node showing [text], after scrolling it into view. */
fun ComposeTestRule.clickText(text: String) {
    waitForText(text)
    val node = onAllNodes(hasText(text, substring = true)).onFirst()
    runCatching { node.performScrollTo() }
    node.performClick()
    waitForIdle()
}

/** Replaces the text of the [index]-th text field on screen. */
fun ComposeTestRule.typeInto(index: Int, text: String) {
    waitUntil(10_000) {
        val scrollables = onAllNodes(hasScrollToNodeAction())
        scrollables.fetchSemanticsNodes().indices.forEach { i -> runCatching { scrollables[i].performScrollToNode(hasSetTextAction()) } }
        onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > index
    }
    onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
}
