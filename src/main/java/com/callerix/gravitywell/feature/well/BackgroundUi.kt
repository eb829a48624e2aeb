package com.callerix.gravitywell.feature.well

/**
 * 给人看的背景叙事（UI 层）。`quote` 为引述。全字段可空。
 */
data class BackgroundUi(
    val source: String?,
    val decision: String?,
    val lever: String?,
    val quote: String?,
) {
    /** 四字段全为空或空白。 */
    val isEmpty: Boolean
        get() = listOf(source, decision, lever, quote).all { it.isNullOrBlank() }
}
