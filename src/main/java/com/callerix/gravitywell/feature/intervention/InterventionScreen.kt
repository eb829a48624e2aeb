/*
 * Builds the intervention screen. A route composable gets the view model, collects its UI state
 * with lifecycle awareness, prefills the mode once for each initialMode value, and hands the state
 * and the view-model callbacks to a stateless screen. The screen stacks an input card, a streamed
 * output card, a failure card and a reset button, and chooses which to show from the state's
 * output, failure and finished fields. While running is true, the inputs and chips are disabled
 * and the submit button shows its loading state. Each change to the output scrolls the column to
 * its end.
 */
package com.callerix.gravitywell.feature.intervention

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.callerix.gravitywell.core.markdown.render.MarkdownText
import com.callerix.gravitywell.core.ui.component.AppCard
import com.callerix.gravitywell.core.ui.component.AppFilterChip
import com.callerix.gravitywell.core.ui.component.AppHeader
import com.callerix.gravitywell.core.ui.component.AppTextField
import com.callerix.gravitywell.core.ui.component.FieldLabel
import com.callerix.gravitywell.core.ui.component.NoticeCard
import com.callerix.gravitywell.core.ui.component.NoticeTone
import com.callerix.gravitywell.core.ui.component.PrimaryButton
import com.callerix.gravitywell.core.ui.component.ReceiptLine
import com.callerix.gravitywell.core.ui.component.SectionTitle
import com.callerix.gravitywell.core.ui.theme.WellPalette
import com.callerix.gravitywell.core.ui.theme.WellTypography

/** 入口常用状态，点选即可填入。 */
private val QUICK_MODES = listOf("完美主义", "拖延", "焦虑", "逃避", "刷手机", "自我否定")

/** 干预页——三步，流式输出。 */
@Composable
fun InterventionRoute(
    initialMode: String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so recomposition
    // reuses the same view model. The Factory is only used when that instance is first created.
    val viewModel: InterventionViewModel =
        viewModel(factory = InterventionViewModel.Factory)
    // By default collection stops while the lifecycle is below STARTED. The state value then keeps
    // the last emitted UI state until collection resumes.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // 带状态进来就预填一次。
    LaunchedEffect(initialMode) { viewModel.prefillMode(initialMode) }

    // Passes method references rather than the view model, so the screen depends only on a plain
    // state value and lambdas.
    InterventionScreen(
        state = state,
        onMode = viewModel::editMode,
        onContext = viewModel::editContext,
        onSubmit = viewModel::submit,
        onCancel = viewModel::cancel,
        onRetry = viewModel::retry,
        onReset = viewModel::reset,
        onBack = onBack,
        modifier = modifier,
    )
}

/**
 * Stateless: it never changes the state itself. Every edit, submit, cancel, retry, reset or back
 * action goes out through a callback.
 */
@Composable
fun InterventionScreen(
    state: InterventionUiState,
    onMode: (String) -> Unit,
    onContext: (String) -> Unit,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    onReset: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 流式文本长出来时跟着滚到底。
    val scroll = rememberScrollState()
    // Keyed on the output text, so each new streamed chunk restarts the effect and cancels any
    // scroll animation still running. maxValue is read when the effect starts, after the longer
    // text has been laid out. Empty output skips the scroll.
    LaunchedEffect(state.output) {
        if (state.output.isNotEmpty()) scroll.animateScrollTo(scroll.maxValue)
    }

    // imePadding comes before verticalScroll, so the keyboard shrinks the scrollable area instead
    // of covering the text fields. The background is applied first and still fills the space
    // behind the keyboard inset.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(WellPalette.pageBackground)
            .imePadding()
            .verticalScroll(scroll),
    ) {
        AppHeader(
            title = "干预",
            subtitle = "三步，先把自己从原地挪开",
            eyebrow = "短路干预",
            onBack = onBack,
        )
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            InputCard(state, onMode, onContext, onSubmit, onCancel)
            // Uses isNotBlank, so whitespace-only output keeps the card hidden. The scroll effect
            // above checks only isNotEmpty.
            if (state.output.isNotBlank()) OutputCard(state)
            // The output and failure checks are independent, so partial output and a failure
            // notice can both appear in one frame.
            state.failure?.let { FailureCard(it, onRetry) }
            // This reset button calls onReset. The input card's primary button is also relabelled
            // "再来一次" when finished, but it calls onSubmit instead.
            if (state.finished) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = onReset) {
                        Text("再来一次", style = WellTypography.button, color = WellPalette.green)
                    }
                }
            }
        }
    }
}

@Composable
private fun InputCard(
    state: InterventionUiState,
    onMode: (String) -> Unit,
    onContext: (String) -> Unit,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
) {
    AppCard(contentPadding = PaddingValues(18.dp)) {
        SectionTitle(title = "我陷入了")
        LazyRow(
            modifier = Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Selection is exact string equality with state.mode. A typed "拖延 " with a trailing
            // space, for example, highlights no chip.
            items(QUICK_MODES) { mode ->
                QuickModeChip(
                    mode = mode,
                    selected = state.mode == mode,
                    enabled = !state.running,
                    onClick = { onMode(mode) },
                )
            }
        }

        Column(modifier = Modifier.padding(top = 14.dp)) {
            FieldLabel("状态")
            // The chips and this field both write through onMode, so tapping a chip replaces
            // whatever was typed, and typing deselects the chip unless the text matches exactly.
            AppTextField(
                value = state.mode,
                onValueChange = onMode,
                modifier = Modifier.padding(top = 6.dp),
                minLines = 1,
                maxLines = 1,
                enabled = !state.running,
                placeholder = "完美主义 / 逃避 / 刷手机…",
                imeAction = ImeAction.Next,
            )
        }
        Column(modifier = Modifier.padding(top = 14.dp)) {
            FieldLabel("当时在做什么（可选）")
            // Pressing Done calls onSubmit directly from this field and does not pass through the
            // primary button's enabled condition.
            AppTextField(
                value = state.context,
                onValueChange = onContext,
                modifier = Modifier.padding(top = 6.dp),
                minLines = 2,
                maxLines = 4,
                enabled = !state.running,
                placeholder = "今天又拖到半夜，明天要交",
                imeAction = ImeAction.Done,
                onImeAction = onSubmit,
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel appears only while a run is active, to the left of the loading primary
            // button.
            if (state.running) {
                TextButton(onClick = onCancel) {
                    Text("取消", style = WellTypography.button, color = WellPalette.cardSubText)
                }
            }
            // Enabled only when idle and the mode has non-whitespace text. For example,
            // running=false with mode "   " disables it, and mode "拖延" enables it.
            PrimaryButton(
                label = if (state.finished) "再来一次" else "开始",
                onClick = onSubmit,
                enabled = !state.running && state.mode.isNotBlank(),
                loading = state.running,
            )
        }
    }
}

@Composable
private fun OutputCard(state: InterventionUiState) {
    AppCard {
        // The trailing "正在写…" marker is shown only while running and disappears once streaming
        // stops, whether it finished or failed.
        SectionTitle(
            title = "三步",
            trailing = if (state.running) "正在写…" else null,
        )
        // 流式输出阶段也走 MarkdownText。
        MarkdownText(
            markdown = state.output,
            modifier = Modifier.padding(top = 14.dp),
            textStyle = WellTypography.committeeText,
        )

        // The divider and the receipt list appear only when at least one receipt exists. An empty
        // list leaves the card as just the rendered text.
        if (state.receipts.isNotEmpty()) {
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 14.dp),
                color = WellPalette.dividerSoft,
            )
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                state.receipts.forEach { receipt ->
                    ReceiptLine(text = receipt.summary)
                    // Each receipt renders as two rows: its summary through ReceiptLine, then its
                    // path indented by 13.dp in tertiary colour.
                    Text(
                        text = receipt.path,
                        modifier = Modifier.padding(start = 13.dp),
                        style = WellTypography.cardSub,
                        color = WellPalette.textTertiary,
                    )
                }
            }
        }
    }
}

@Composable
private fun FailureCard(failure: InterventionFailure, onRetry: () -> Unit) {
    // The message comes from the failure itself, and the title and danger tone stay the same for
    // every failure.
    NoticeCard(
        text = failure.message,
        title = "这一轮没完成",
        tone = NoticeTone.DANGER,
    ) {
        Column {
            // When rawSavedAt is null, this line is skipped and only the message and any retry
            // button show.
            failure.rawSavedAt?.let {
                // 原文另存过时告诉用户位置。
                Text(
                    text = "原文已另存：$it",
                    style = WellTypography.cardSub,
                    color = WellPalette.cardSubText,
                )
            }
            // When canRetry is false, no retry button is rendered, so the notice offers no action
            // of its own.
            if (failure.canRetry) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = onRetry) {
                        Text("再试一次", style = WellTypography.button, color = WellPalette.green)
                    }
                }
            }
        }
    }
}

/** 快捷状态胶囊：点选即把 [mode] 填进「状态」；运行中不可点。 */
@Composable
private fun QuickModeChip(mode: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // Thin wrapper that passes all four arguments to AppFilterChip unchanged, so chip appearance
    // and disabled behaviour come entirely from that component.
    AppFilterChip(label = mode, selected = selected, onClick = onClick, enabled = enabled)
}
