/*
 * Pairs a section with its content; data-class equality compares both fields.
 */
package com.callerix.gravitywell.core.markdown

data class ProfileEntrySuggestion(val section: String, val content: String)
