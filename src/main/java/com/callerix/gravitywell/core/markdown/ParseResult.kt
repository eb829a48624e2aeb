package com.callerix.gravitywell.core.markdown

/** Result of a parse: either the parsed value or a failure reason. */
sealed interface ParseResult<out T> {
    data class Ok<T>(val value: T) : ParseResult<T>
    /**
     * Typed as Nothing, so one Failed value fits any ParseResult<T> through the out variance.
     */
    data class Failed(val reason: String) : ParseResult<Nothing>
}
