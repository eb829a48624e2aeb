/*
 * Hosts the app's Compose navigation graph. A single NavController starts at the home screen and
 * opens each feature screen from it. Every feature screen can pop back, and several can also open
 * the exploration screen. While home is showing, a double-press-to-exit back handler is active,
 * and its pending timestamp is cleared whenever home is left.
 */
package com.callerix.gravitywell.nav

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.toRoute
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.callerix.gravitywell.feature.committee.CommitteeRoute
import com.callerix.gravitywell.feature.execution.ExecutionRoute
import com.callerix.gravitywell.feature.exploration.ExplorationRoute
import com.callerix.gravitywell.feature.home.HomeRoute
import com.callerix.gravitywell.feature.intervention.InterventionRoute
import com.callerix.gravitywell.feature.onboarding.OnboardingRoute
import com.callerix.gravitywell.feature.radar.RadarRoute
import com.callerix.gravitywell.feature.settings.SettingsRoute

@Composable
fun GravityWellNavHost(
    modifier: Modifier = Modifier,
) {
    val navController = rememberNavController()

    val context = LocalContext.current
    val currentEntry by navController.currentBackStackEntryAsState()
    // True only when the current entry's destination is the home route; while the entry is still
    // null the result is false, so the back handler stays disabled.
    val isHome = currentEntry?.destination?.hasRoute(HomeRoute::class) == true
    // Holds the elapsedRealtime of the first press of a pending exit; 0 means no press is pending.
    val lastBackMs = remember { mutableLongStateOf(0L) }

    // Clearing the timestamp on leaving home stops a press made just before navigating away from
    // counting as the first half of an exit after a quick return.
    LaunchedEffect(isHome) {
        if (!isHome) {
            lastBackMs.longValue = 0L
        }
    }

    // On the home screen a second back press within the window closes the activity.
    BackHandler(enabled = isHome) {
        // elapsedRealtime counts from boot and ignores wall-clock changes, so moving the clock
        // cannot open or close the window.
        val now = SystemClock.elapsedRealtime()
        // Example: a first press at 10_000 stores 10_000. A press at 11_500 gives 1_500 <= 2_000
        // and finishes. A press at 12_500 gives 2_500, which stores the new time and shows the
        // toast again.
        if (now - lastBackMs.longValue <= EXIT_WINDOW_MS) {
            // If no Activity is found in the context chain, the press does nothing and leaves the
            // timestamp unchanged.
            context.findActivity()?.finish()
        } else {
            lastBackMs.longValue = now
            Toast.makeText(context, "再按一次返回键退出应用", Toast.LENGTH_SHORT).show()
        }
    }

    NavHost(
        navController = navController,
        startDestination = HomeRoute,
        modifier = modifier,
    ) {
        // launchSingleTop stops repeated taps from stacking the same route twice on top. Settings
        // is navigated without it, so a double tap can push two copies.
        composable<HomeRoute> {
            HomeRoute(
                onOpenOnboarding = {
                    navController.navigate(OnboardingRoute) { launchSingleTop = true }
                },
                onOpenIntervention = { mode ->
                    navController.navigate(InterventionRoute(mode = mode)) { launchSingleTop = true }
                },
                onOpenExploration = {
                    navController.navigate(ExplorationRoute) { launchSingleTop = true }
                },
                onOpenRadar = {
                    navController.navigate(RadarRoute) { launchSingleTop = true }
                },
                onOpenCommittee = {
                    navController.navigate(CommitteeRoute) { launchSingleTop = true }
                },
                onOpenExecution = {
                    navController.navigate(ExecutionRoute) { launchSingleTop = true }
                },
                onOpenSettings = {
                    navController.navigate(SettingsRoute) { launchSingleTop = true }
                },
            )
        }
        composable<OnboardingRoute> {
            OnboardingRoute(
                onDone = { navController.popBackStack() },
            )
        }
        // toRoute rebuilds the typed route from the entry's arguments, and its mode is passed to
        // the screen as the initial mode.
        composable<InterventionRoute> { entry ->
            val route = entry.toRoute<InterventionRoute>()
            InterventionRoute(
                initialMode = route.mode,
                onBack = { navController.popBackStack() },
            )
        }
        composable<SettingsRoute> {
            SettingsRoute(
                onBack = { navController.popBackStack() },
            )
        }
        composable<ExplorationRoute> {
            ExplorationRoute(
                onBack = { navController.popBackStack() },
            )
        }
        // Exploration is pushed above this screen, so popping it returns here rather than to home.
        composable<CommitteeRoute> {
            CommitteeRoute(
                onBack = { navController.popBackStack() },
                onOpenExploration = {
                    navController.navigate(ExplorationRoute) { launchSingleTop = true }
                },
            )
        }
        composable<ExecutionRoute> {
            ExecutionRoute(
                onBack = { navController.popBackStack() },
                onOpenExploration = {
                    navController.navigate(ExplorationRoute) { launchSingleTop = true }
                },
            )
        }
        composable<RadarRoute> {
            RadarRoute(
                onBack = { navController.popBackStack() },
                onOpenExploration = {
                    navController.navigate(ExplorationRoute) { launchSingleTop = true }
                },
            )
        }
    }
}

/**
 * The window is inclusive: a second press exactly 2_000 ms after the first still exits.
 */
private const val EXIT_WINDOW_MS = 2_000L

/**
 * Follows baseContext through nested ContextWrappers until it reaches an Activity. Returns null
 * when the chain ends in a context that is neither.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
