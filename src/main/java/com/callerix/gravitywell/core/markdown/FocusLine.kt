/*
 * Holds required focus text; the tag and description may each be null.
 */
package com.callerix.gravitywell.core.markdown

data class FocusLine(val tag: String?, val text: String, val desc: String?)
