/*
 * Immutable value pairing a path string with its summary text.
 */
package com.callerix.gravitywell.feature.radar

data class RadarReceipt(
    val path: String,
    val summary: String,
)
