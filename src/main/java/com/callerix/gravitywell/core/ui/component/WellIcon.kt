package com.callerix.gravitywell.core.ui.component

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 应用自带的图标。占位图形：每个图标一个实心形状。 */
object WellIcons {
    /** 返回：朝左的实心三角。 */
    val Back: ImageVector = ImageVector.Builder("Back", 24.dp, 24.dp, 24f, 24f)
        .path(fill = SolidColor(Color.Black)) {
            moveTo(16f, 4f)
            lineTo(6f, 12f)
            lineTo(16f, 20f)
            close()
        }
        .build()
}

/** 按 [tint] 着色、边长 [size] 的图标；说明文字由外层按钮给出。 */
@Composable
fun WellIcon(icon: ImageVector, tint: Color, size: Dp) {
    Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(size))
}
