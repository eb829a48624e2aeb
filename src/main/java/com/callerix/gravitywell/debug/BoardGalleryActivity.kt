package com.callerix.gravitywell.debug

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.callerix.gravitywell.core.ui.theme.WellTheme
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.callerix.gravitywell.feature.well.WellBoardScreen
import com.callerix.gravitywell.feature.well.sampleWellBoard

/**
 * Debug-gallery screen for the **board**. `scrollY` (px) sets the scroll offset
 * so the gallery can show any scroll position of the sample board.
 */
class BoardGalleryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // With no extra, the offset is 0, the top of the board.
        val scrollY = intent.getIntExtra(EXTRA_SCROLL_Y, 0)
        setContent { WellTheme { BoardAtScroll(scrollY) } }
    }

    private companion object {
        /**
         * A launching intent must put an Int under this exact key. Otherwise the default 0
         * applies.
         */
        const val EXTRA_SCROLL_Y = "scrollY"
    }
}

/** Board rendered with its scroll set to [scrollY]. */
@Composable
internal fun BoardAtScroll(scrollY: Int) {
    val state = rememberScrollState()
    // Keyed on scrollY, so a new value scrolls again. scrollTo keeps the offset between 0 and the
    // maximum scroll.
    LaunchedEffect(scrollY) { state.scrollTo(scrollY) }
    // Passing the state in lets the offset set above reach the board's scroll.
    WellBoardScreen(
        state = sampleWellBoard(),
        modifier = Modifier.systemBarsPadding(),
        scrollState = state,
    )
}
