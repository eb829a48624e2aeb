/*
 * Records which template paths one scaffold run wrote and which already existed.
 */
package com.callerix.gravitywell.core.onboarding

data class ScaffoldReport(
    val created: List<String>,
    val kept: List<String>,
) {
    /**
     * True when at least one template was missing and got written.
     */
    val isFresh: Boolean get() = created.isNotEmpty()
}
