package com.callerix.gravitywell.core.markdown

/** A named drift finding with its detail. */
data class DriftFinding(val name: String, val detail: String)
