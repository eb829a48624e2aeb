/*
 * Display data for a focus item; tag may be null, but tagKind is always set.
 */
package com.callerix.gravitywell.feature.well

import com.callerix.gravitywell.core.domain.well.FocusTagKind

data class FocusUi(
    val text: String,
    val desc: String?,
    val tag: String?,
    val tagKind: FocusTagKind,
)
