/*
 * Pairs a user string with an assistant string as one turn.
 */
package com.callerix.gravitywell.core.markdown

data class ExplorationTurn(val user: String, val assistant: String)
