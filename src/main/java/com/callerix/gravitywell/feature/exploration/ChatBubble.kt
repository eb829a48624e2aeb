/*
 * Immutable chat message value: sender side, text, and a streaming flag that defaults to false.
 */
package com.callerix.gravitywell.feature.exploration

data class ChatBubble(
    val fromUser: Boolean,
    val text: String,
    val streaming: Boolean = false,
)
