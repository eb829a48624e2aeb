package com.callerix.gravitywell.core.ui.component

import androidx.compose.ui.graphics.Color

/** 通知条配色：底色、边线与文字。 */
internal data class NoticeColors(
    val surface: Color,
    val rule: Color,
    val text: Color,
)
