/*
 * Hosts the execution screen with its real view model for debugging, configured only through two
 * intent extras. Both extras are read once in onCreate, before composition. The view model is
 * built through a factory from the application's container. The screen and the initial-scroll
 * effect share one scroll state, so the board starts at the requested offset. An optional export
 * is triggered once the content first composes.
 */
package com.callerix.gravitywell.debug

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.callerix.gravitywell.GravityWellApp
import com.callerix.gravitywell.core.ui.theme.WellTheme
import com.callerix.gravitywell.feature.execution.ExecutionScreen
import com.callerix.gravitywell.feature.execution.ExecutionViewModel

/**
 * A debug-only activity that renders the real [ExecutionScreen] backed by the
 * real [ExecutionViewModel].
 *
 * Intent extras: `scrollY` (initial scroll offset) and `export` (export HTML on enter).
 */
class RealExecutionActivity : ComponentActivity() {

    /**
     * Private keys, so launchers must use these exact literal strings as extra names.
     */
    private companion object {
        const val EXTRA_SCROLL_Y = "scrollY"
        const val EXTRA_EXPORT = "export"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge drawing relies on systemBarsPadding on the screen below to keep content
        // clear of the system bars.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // Missing extras fall back to 0, the top of the board, and to no export.
        val scrollY = intent.getIntExtra(EXTRA_SCROLL_Y, 0)
        val exportOnEnter = intent.getBooleanExtra(EXTRA_EXPORT, false)

        setContent {
            WellTheme {
                val app = application as GravityWellApp
                val vm: ExecutionViewModel = viewModel(
                    factory = viewModelFactory {
                        // The view model gets a function rather than the data itself, so each call
                        // reads app.container.data at that moment.
                        initializer { ExecutionViewModel { app.container.data } }
                    },
                )
                val state by vm.uiState.collectAsStateWithLifecycle()
                val scrollState = rememberScrollState()

                LaunchedEffect(scrollY) {
                    // ScrollState clamps the target to its range, so scrollY=5000 on a
                    // 1200-pixel-scrollable board lands at 1200.
                    scrollState.scrollTo(scrollY)
                }

                LaunchedEffect(Unit) {
                    // Keyed on Unit, this runs each time the composition starts, including after
                    // the activity is recreated.
                    if (exportOnEnter) vm.exportHtml()
                }

                // Back and exploration both just finish this activity; the rest drive the real
                // view model.
                ExecutionScreen(
                    state = state,
                    onBack = { finish() },
                    onOpenExploration = { finish() },
                    onGenerate = { hint -> vm.generate(state.hasBoard, hint) },
                    onRetry = vm::retry,
                    onTodo = vm::editTodo,
                    onAnalyzeTodo = vm::analyzeTodo,
                    onConfirmPlacement = vm::confirmPlacement,
                    onCancelTodo = vm::cancelTodo,
                    onExportHtml = vm::exportHtml,
                    modifier = Modifier
                        .fillMaxSize()
                        .systemBarsPadding(),
                    boardScrollState = scrollState,
                )
            }
        }
    }
}
