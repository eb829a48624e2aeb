package com.callerix.gravitywell.feature.home

import com.callerix.gravitywell.core.intent.Intent

/**
 * Home 页面状态。
 */
data class HomeUiState(
    val checked: Boolean = false,
    val initialized: Boolean = false,
    val firstRule: String? = null,
    val profileEntries: Int = 0,
    val lastLog: String? = null,
    val input: String = "",
    val message: String? = null,
    val pendingIntent: Intent? = null,
)
