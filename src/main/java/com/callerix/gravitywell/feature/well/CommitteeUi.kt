package com.callerix.gravitywell.feature.well

/**
 * 展示文案（UI 层）。
 */
data class CommitteeUi(val jobs: String, val munger: String)
