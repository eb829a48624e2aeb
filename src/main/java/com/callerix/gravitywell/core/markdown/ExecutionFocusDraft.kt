/*
 * Holds focus text, an optional description and tag, and a required tag kind.
 */
package com.callerix.gravitywell.core.markdown

import com.callerix.gravitywell.core.domain.well.FocusTagKind

data class ExecutionFocusDraft(val text: String, val desc: String?, val tag: String?, val tagKind: FocusTagKind)
