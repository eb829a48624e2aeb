package com.callerix.gravitywell.feature.exploration

import com.callerix.gravitywell.core.session.Confirmation
import com.callerix.gravitywell.core.session.ExplorationResume

/** 一局探索的全部 UI 状态。 */
data class ExplorationUiState(
    val loading: Boolean = true,
    val bubbles: List<ChatBubble> = emptyList(),
    val input: String = "",
    val running: Boolean = false,
    /** 本局已完成轮数。 */
    val turns: Int = 0,
    /** 本局开始的日期。 */
    val startedOn: String? = null,
    val resume: ExplorationResume? = null,
    val confirmation: Confirmation? = null,
    val receipts: List<ExplorationReceipt> = emptyList(),
    val failure: ExplorationFailure? = null,
    val finished: Boolean = false,
)
