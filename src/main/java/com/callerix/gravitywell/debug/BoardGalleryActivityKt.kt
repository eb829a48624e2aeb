@file:JvmName("BoardGalleryActivityKt")

package com.callerix.gravitywell.debug

import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.callerix.gravitywell.feature.well.WellBoardScreen
import com.callerix.gravitywell.feature.well.sampleWellBoard

/** Board rendered with its scroll set to [scrollY]. */
@Composable
internal fun BoardAtScroll(scrollY: Int) {
    val state = rememberScrollState()
    // Keyed on scrollY, so a new value scrolls again. scrollTo keeps the offset between 0 and the
    // maximum scroll.
    LaunchedEffect(scrollY) { state.scrollTo(scrollY) }
    // Passing the state in lets the offset set above reach the board's scroll.
    WellBoardScreen(
        board = sampleWellBoard(),
        modifier = Modifier.systemBarsPadding(),
        scrollState = state,
    )
}
