package com.callerix.gravitywell.feature.exploration

/**
 * Private to this file, so it is visible only within ExplorationViewModel.kt.
 */
private const val REFINE_HINT_AFTER = 7
