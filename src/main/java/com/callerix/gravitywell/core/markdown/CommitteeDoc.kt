/*
 * Holds two text fields as one immutable value with data-class equality.
 */
package com.callerix.gravitywell.core.markdown

data class CommitteeDoc(val jobs: String, val munger: String)
