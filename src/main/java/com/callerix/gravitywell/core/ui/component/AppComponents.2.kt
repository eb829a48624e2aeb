package com.callerix.gravitywell.core.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.callerix.gravitywell.core.ui.theme.WellPalette
import com.callerix.gravitywell.core.ui.theme.WellTypography

// TextButton 内显示的左箭头文字
private val backArrowContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "←",
        color = WellPalette.headerMeta,
        style = WellTypography.phaseName,
    )
}
