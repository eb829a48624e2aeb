/*
 * Holds one user input's text and its optional mode.
 */
package com.callerix.gravitywell.core.session

/** 发给子系统的一条用户输入，可带 mode。 */
data class UserInput(val text: String, val mode: String? = null) {
    companion object {
        /**
         * Trims surrounding whitespace and leaves mode null.
         */
        fun of(text: String) = UserInput(text.trim())
    }
}
