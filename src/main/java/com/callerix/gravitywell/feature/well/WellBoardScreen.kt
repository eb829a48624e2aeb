/*
 * Renders a board screen from one WellBoardUiState by stacking a fixed sequence of cards in a
 * centered, scrollable column over the page background. The measured width decides whether the
 * cards that take a compact flag use their narrow form. The only state the screen keeps is the
 * scroll position, which callers may pass in to keep or control it.
 */
package com.callerix.gravitywell.feature.well

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.callerix.gravitywell.core.ui.component.WellBoardHeader
import com.callerix.gravitywell.core.ui.component.WellTimeMetricsCard
import com.callerix.gravitywell.core.ui.component.WellBackgroundCard
import com.callerix.gravitywell.core.ui.component.WellTimelineCard
import com.callerix.gravitywell.core.ui.component.WellMilestonesCard
import com.callerix.gravitywell.core.ui.component.WellFocusCard
import com.callerix.gravitywell.core.ui.component.WellFrozenCard
import com.callerix.gravitywell.core.ui.component.WellRiskRulesCard
import com.callerix.gravitywell.core.ui.component.WellSentryBanner
import com.callerix.gravitywell.core.ui.component.WellCommitteeCard
import com.callerix.gravitywell.core.ui.component.WellLastUpdated
import com.callerix.gravitywell.core.ui.theme.WellPalette

@Composable
fun WellBoardScreen(
  state: WellBoardUiState,
  modifier: Modifier = Modifier,
  scrollState: ScrollState = rememberScrollState(),
) {
  // BoxWithConstraints exposes maxWidth from the incoming constraints, so a 600dp-wide window
  // gives compact true and an 800dp one gives false.
  BoxWithConstraints(
    modifier = modifier.fillMaxSize().background(WellPalette.pageBackground),
  ) {
    // Narrow layouts switch the cards to their compact form
    val compact = maxWidth < 700.dp
    // The width is capped at 900dp before filling, so the column stays centered on wide screens.
    // Padding comes before verticalScroll, so the 20dp inset stays fixed around the scrolling area
    // and does not scroll with the content.
    Column(
      modifier = Modifier
        .align(Alignment.TopCenter)
        .widthIn(max = 900.dp)
        .fillMaxWidth()
        .padding(20.dp)
        .verticalScroll(scrollState),
    ) {
      WellBoardHeader(state, Modifier.padding(bottom = 16.dp))
      WellBackgroundCard(state.background, compact, Modifier.padding(bottom = 14.dp))
      WellTimeMetricsCard(state, compact, Modifier.padding(bottom = 14.dp))
      WellTimelineCard(state.timeline, Modifier.padding(bottom = 14.dp))
      WellMilestonesCard(state.milestones, compact, Modifier.padding(bottom = 14.dp))
      WellFocusCard(state.focuses, Modifier.padding(bottom = 14.dp))
      WellFrozenCard(state.frozen, compact, Modifier.padding(bottom = 14.dp))
      WellRiskRulesCard(state.risks, state.rules, compact, Modifier.padding(bottom = 14.dp))
      // A null sentry is replaced with an empty string, so the banner is always called with
      // non-null text.
      WellSentryBanner(state.sentry ?: "", Modifier.padding(bottom = 14.dp))
      WellCommitteeCard(state.committee, Modifier.padding(bottom = 14.dp))
      // The last item has no bottom padding because the column's own 20dp padding gives the end
      // spacing.
      WellLastUpdated(state.updatedAt)
    }
  }
}
