/*
 * Opens the settings screen as a standalone activity and, once composition starts, scrolls its
 * list to the row index given by the integer extra "item". The list state is created here and
 * handed to SettingsRoute, so the launched scroll moves the same list the route draws.
 */
package com.callerix.gravitywell.debug

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.callerix.gravitywell.core.ui.theme.WellTheme
import com.callerix.gravitywell.feature.settings.SettingsRoute

/**
 * 设置页预览入口。
 *
 * 通过 Intent 的 `item` 参数，把设置页的列表直接滚到指定条目。
 */
class SettingsGalleryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // A missing extra reads as 0, so the list stays at the top; for example, item=3 scrolls so
        // that index 3 is the first visible row.
        val target = intent.getIntExtra("item", 0)
        setContent {
            WellTheme {
                val state = rememberLazyListState()
                LaunchedEffect(Unit) {
                    // item <= 0 时保持初始滚动位置。
                    if (target > 0) state.scrollToItem(target)
                }
                SettingsRoute(
                    modifier = Modifier.fillMaxSize().systemBarsPadding(),
                    listState = state,
                )
            }
        }
    }
}
