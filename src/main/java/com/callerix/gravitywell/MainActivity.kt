/*
 * Sets up the single activity: onCreate enables edge-to-edge drawing, then shows the navigation
 * host inside WellTheme. The private composables below draw the well board screen from sample data
 * at full size, independent of the container.
 */
package com.callerix.gravitywell

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.callerix.gravitywell.core.ui.theme.WellTheme
import com.callerix.gravitywell.feature.well.WellBoardScreen
import com.callerix.gravitywell.feature.well.sampleWellBoard
import com.callerix.gravitywell.nav.GravityWellNavHost

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window is set up for edge-to-edge before anything is
        // drawn.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            WellTheme {
                GravityWellNavHost()
            }
        }
    }
}

/**
 * Same content and modifier as the wide variant; only the function name differs.
 */
@Composable
private fun WellBoardCompactPreview() {
    WellTheme {
        WellBoard(
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Composable
private fun WellBoardWidePreview() {
    WellTheme {
        WellBoard(
            modifier = Modifier.fillMaxSize()
        )
    }
}

/**
 * Always renders sampleWellBoard(), so the previews show fixed sample state, not data from the
 * container; the activity itself hosts the app's navigation.
 */
@Composable
private fun WellBoard(modifier: Modifier = Modifier) {
    WellBoardScreen(
        state = sampleWellBoard(),
        modifier = modifier
    )
}
