package com.callerix.gravitywell.feature.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.callerix.gravitywell.core.ui.theme.WellPalette
import com.callerix.gravitywell.core.ui.theme.WellTypography

/** 「设置」文本按钮的内容。 */
object `ComposableSingletons$HomeScreenKt` {

    /**
     * Captures no values, so one instance serves every use; it draws inside the caller's RowScope.
     */
    internal val `lambda$-1074109982`: @Composable RowScope.() -> Unit = {
        Text("设置", color = WellPalette.headerMeta, style = WellTypography.fieldValue)
    }
}
