/*
 * Shows a screen where the user writes a diary-style text, submits it, and reads a Markdown report
 * as it streams in, along with any failure and its recovery actions. RadarRoute gets
 * RadarViewModel, collects its uiState and passes that state and the view model's methods into the
 * stateless RadarScreen. RadarScreen stacks an input card, an optional failure card and an output
 * card inside one scroll state. It also follows the bottom of the page while a run is in progress.
 * Each card picks its labels, enabled flags and buttons only from fields of RadarUiState.
 */
package com.callerix.gravitywell.feature.radar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.callerix.gravitywell.core.markdown.render.MarkdownText
import com.callerix.gravitywell.core.ui.component.AppCard
import com.callerix.gravitywell.core.ui.component.AppHeader
import com.callerix.gravitywell.core.ui.component.AppTextField
import com.callerix.gravitywell.core.ui.component.NoticeCard
import com.callerix.gravitywell.core.ui.component.NoticeTone
import com.callerix.gravitywell.core.ui.component.PrimaryButton
import com.callerix.gravitywell.core.ui.component.ReceiptLine
import com.callerix.gravitywell.core.ui.component.SectionTitle
import com.callerix.gravitywell.core.ui.theme.WellPalette
import com.callerix.gravitywell.core.ui.theme.WellTypography

@Composable
fun RadarRoute(onBack: () -> Unit, onOpenExploration: () -> Unit, modifier: Modifier = Modifier) {
    // viewModel scopes the instance to the nearest ViewModelStoreOwner, so the same RadarViewModel
    // and its state survive recomposition and configuration changes.
    val vm: RadarViewModel = viewModel(factory = RadarViewModel.Factory)
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED.
    val state by vm.uiState.collectAsStateWithLifecycle()
    // Arguments are positional and several share the type () -> Unit, so swapping two of them
    // still compiles; keep this order matched to RadarScreen's parameters.
    RadarScreen(state, vm::editDiary, vm::submit, vm::cancel, vm::retry, vm::reset, onOpenExploration, onBack, modifier)
}

@Composable
fun RadarScreen(
    state: RadarUiState,
    onDiary: (String) -> Unit,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    onReset: () -> Unit,
    onOpenExploration: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same scroll state drives the column's verticalScroll and the auto-scroll effect below.
    val scroll = rememberScrollState()
    // Keep the streamed report in view while it is being written.
    LaunchedEffect(state.output, state.running) {
        // The effect restarts on every change to output or running, so each streamed chunk scrolls
        // to the bottom; once running is false it does nothing, leaving the user's position alone.
        if (state.running) scroll.animateScrollTo(scroll.maxValue)
    }
    // imePadding comes before verticalScroll, so the keyboard shrinks the scrolling viewport
    // instead of covering the field.
    Column(modifier.fillMaxSize().background(WellPalette.pageBackground).imePadding().verticalScroll(scroll), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        AppHeader(title = "雷达", subtitle = "写一段日常，看看航向偏了多少", eyebrow = "日常复盘", onBack = onBack)
        Column(
            Modifier.padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            InputCard(state, onDiary, onSubmit, onCancel, onReset)
            // A failure and a non-blank output can both be shown at once, with the failure card
            // above any partial report.
            state.failure?.let { f -> FailureCard(f, onRetry, onReset, onOpenExploration) }
            if (state.output.isNotBlank()) OutputCard(state)
        }
    }
}

@Composable
private fun InputCard(
    state: RadarUiState,
    onDiary: (String) -> Unit,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
    onReset: () -> Unit,
) {
    AppCard(
        contentPadding = PaddingValues(18.dp),
    ) {
        SectionTitle(
            title   = "这段时间都做了什么",
        )
        Text(
            text     = "按时间顺序写几件事，尤其是你当时怎么决定的。写得越具体，报告越有用。",
            style    = WellTypography.cardSub,
            color    = WellPalette.cardSubText,
            modifier = Modifier
                .padding(top = 8.dp, bottom = 14.dp),
        )
        AppTextField(
            value         = state.diary,
            onValueChange = onDiary,
            placeholder   = "周一…周三…这周最花时间的其实是…",
            enabled       = !state.running && !state.finished,
            minLines      = 6,
            maxLines      = 14,
            imeAction     = ImeAction.Default,
        )
        Row(Modifier.fillMaxWidth().padding(top = 14.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            if (state.running) TextButton(onClick = onCancel) { Text("停止") }
            // When finished, the button resets and is always enabled. Otherwise it submits and
            // needs a non-blank diary while not running; a diary of only spaces keeps it disabled,
            // and while running it shows loading and stays disabled.
            PrimaryButton(
                if (state.finished) "再写一篇" else "开始分析",
                if (state.finished) onReset else onSubmit,
                enabled = state.finished || (!state.running && state.diary.isNotBlank()),
                loading = state.running,
            )
        }
    }
}

@Composable
private fun OutputCard(state: RadarUiState) {
    AppCard {
        SectionTitle(
            title   = "航向报告",
            trailing = if (state.running) "正在写…" else null,
        )
        MarkdownText(state.output, modifier = Modifier.padding(top = 14.dp), textStyle = WellTypography.committeeText)
        // Each receipt renders its summary line, then its path indented 13dp to sit under that
        // summary.
        if (state.receipts.isNotEmpty()) {
            HorizontalDivider(Modifier.padding(vertical = 14.dp), color = WellPalette.dividerSoft)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                state.receipts.forEach { receipt ->
                    ReceiptLine(receipt.summary)
                    Text(receipt.path, modifier = Modifier.padding(start = 13.dp), style = WellTypography.cardSub, color = WellPalette.textTertiary)
                }
            }
        }
    }
}

@Composable
private fun FailureCard(failure: RadarFailure, onRetry: () -> Unit, onReset: () -> Unit, onOpenExploration: () -> Unit) {
    // needsExploration picks the title, and the tone is always DANGER.
    NoticeCard(
        text      = failure.message,
        title     = if (failure.needsExploration) "还差一步" else "这次没完成",
        tone      = NoticeTone.DANGER,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The note on where the raw text was saved appears only when rawSavedAt is non-null.
            failure.rawSavedAt?.let { Text("原文已另存：$it", style = WellTypography.cardSub, color = WellPalette.cardSubText) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                // If canRetry is true, a retry button is shown. If needsExploration is true, the
                // exploration button is shown, alongside retry when both flags are true. If both
                // flags are false, only the restart button is shown.
                if (failure.canRetry) TextButton(onClick = onRetry) { Text("重试") }
                if (failure.needsExploration) PrimaryButton("去勘探", onOpenExploration)
                else if (!failure.canRetry) TextButton(onClick = onReset) { Text("重新开始") }
            }
        }
    }
}
