package com.callerix.gravitywell.core.markdown

/**
 * What we extracted from a radar export: its period, sections, suggested
 * profile entries and any warnings raised while parsing.
 */
data class RadarParse(
    val period: String,
    val sections: List<Section>,
    val profileEntries: List<ProfileEntrySuggestion>,
    val warnings: List<String>,
)
