/*
 * Compose UI for a multi-turn questioning conversation. ExplorationRoute gets the view model,
 * collects its uiState with lifecycle awareness, and passes it to the stateless ExplorationScreen,
 * wiring each callback to a view-model method reference. ExplorationScreen shows one of three
 * bodies: a spinner while loading, a resume card when an unfinished session exists, or otherwise
 * the message list with the composer bar below it. Failure, receipt and confirmation cards are
 * added after the bubbles inside the same list. Every user action goes back to the view model, and
 * the only state kept here is the list's scroll position.
 */
package com.callerix.gravitywell.feature.exploration

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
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
import com.callerix.gravitywell.core.session.Confirmation
import com.callerix.gravitywell.core.session.ExplorationResume
import com.callerix.gravitywell.core.ui.component.AppCard
import com.callerix.gravitywell.core.ui.component.AppHeader
import com.callerix.gravitywell.core.ui.component.AppTextField
import com.callerix.gravitywell.core.ui.component.NoticeCard
import com.callerix.gravitywell.core.ui.component.NoticeTone
import com.callerix.gravitywell.core.ui.component.PrimaryButton
import com.callerix.gravitywell.core.ui.component.ReceiptLine
import com.callerix.gravitywell.core.ui.component.SecondaryButton
import com.callerix.gravitywell.core.ui.theme.WellPalette
import com.callerix.gravitywell.core.ui.theme.WellTypography

@Composable
fun ExplorationRoute(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // viewModel(factory = ...) returns the instance scoped to the current ViewModelStoreOwner, so
    // recomposition and configuration changes reuse the same view model instead of building a new
    // one.
    val viewModel: ExplorationViewModel = viewModel(factory = ExplorationViewModel.Factory)
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED by
    // default, and the by delegate makes each read of state subscribe this composable to updates.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    ExplorationScreen(
        state = state,
        onInput = viewModel::editInput,
        onSend = viewModel::send,
        onRefine = viewModel::refine,
        onAnswer = viewModel::answerConfirmation,
        onCancel = viewModel::cancel,
        onRetry = viewModel::retry,
        onContinue = viewModel::continueSession,
        onRestart = viewModel::restart,
        onDismissFailure = viewModel::dismissFailure,
        onBack = onBack,
        modifier = modifier,
    )
}

/**
 * Takes only plain state and callbacks, so it can be driven by a hand-built ExplorationUiState
 * without a view model.
 */
@Composable
fun ExplorationScreen(
    state: ExplorationUiState,
    onInput: (String) -> Unit,
    onSend: () -> Unit,
    onRefine: () -> Unit,
    onAnswer: (String) -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    onContinue: () -> Unit,
    onRestart: () -> Unit,
    onDismissFailure: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Survives recomposition; the effect below moves it, and the LazyColumn reads it.
    val listState = rememberLazyListState()

    // Keep the newest message in view; streaming growth updates the last bubble's text.
    val tail = state.bubbles.lastOrNull()?.text
    // Both keys restart the effect: a new bubble changes the size, while streamed tokens change
    // only the tail. Restarting cancels any scroll animation still running and scrolls again. For
    // example, three bubbles whose last text grows from "a" to "ab" restart the effect with the
    // same target index 2.
    LaunchedEffect(state.bubbles.size, tail) {
        // lastIndex is -1 for an empty list, so this check keeps a negative index from reaching
        // the scroll call.
        if (state.bubbles.isNotEmpty()) {
            listState.animateScrollToItem(state.bubbles.lastIndex)
        }
    }

    Column(
        modifier
            .fillMaxSize()
            .background(WellPalette.pageBackground)
            .imePadding(), // the line composer rides above the keypad
    ) {
        // The turn count is prefixed only when turns is above zero; at zero the subtitle is just
        // the fixed phrase.
        AppHeader(
            title = "勘探",
            subtitle = if (state.turns > 0) "第 ${state.turns} 问 · 一次只问一个问题" else "一次只问一个问题",
            eyebrow = "多轮追问",
            onBack = onBack,
        )

        // Branch order decides priority: loading beats resume, and resume beats the conversation,
        // so a state with loading true and a resume set shows only the spinner.
        when {
            state.loading ->
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        strokeWidth = 2.dp,
                        color = WellPalette.navy,
                    )
                }

            // The resume card replaces both the list and the composer, so the user must choose
            // continue or restart before typing anything.
            state.resume != null ->
                ResumeCard(state.resume, onContinue = onContinue, onRestart = onRestart)

            else -> {
                // weight(1f) gives the list the column's leftover height, which keeps the bottom
                // bar pinned under it instead of pushed off screen.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The index is ignored and no keys are given, so items are identified by
                    // position and appear in state order.
                    itemsIndexed(state.bubbles) { _, bubble -> BubbleView(bubble) }

                    // The hint needs both no bubbles and no running turn, so it disappears as soon
                    // as a request starts, even before the first bubble arrives.
                    if (state.bubbles.isEmpty() && !state.running) {
                        item { EmptyHint() }
                    }

                    // Failure banner with retry and dismiss.
                    state.failure?.let { failure ->
                        item { FailureCard(failure, onRetry = onRetry, onDismiss = onDismissFailure) }
                    }

                    // What this exploration just wrote: traceable receipts.
                    if (state.receipts.isNotEmpty()) {
                        // All receipts share one list item and one card, however many there are.
                        item { ReceiptCard(state.receipts) }
                    }

                    // A pending confirmation is answered from its card; the bottom bar hides meanwhile.
                    state.confirmation?.let { confirmation ->
                        item { ConfirmationCard(confirmation, onAnswer = onAnswer) }
                    }
                }

                if (state.confirmation == null) {
                    BottomBar(
                        state = state,
                        onInput = onInput,
                        onSend = onSend,
                        onRefine = onRefine,
                        onCancel = onCancel,
                        onRestart = onRestart,
                        onBack = onBack,
                    )
                }
            }
        }
    }
}

/** One turn. User bubbles sit on the right; model replies sit under the app label. */
@Composable
internal fun BubbleView(bubble: ChatBubble) {
    // A user bubble is right-aligned at 86% of the row width; the smaller bottomEnd radius gives
    // it a tail toward the right edge.
    if (bubble.fromUser) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            Surface(
                modifier = Modifier.fillMaxWidth(0.86f),
                color = WellPalette.navySoft,
                shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomEnd = 4.dp, bottomStart = 16.dp),
            ) {
                // Empty text shows an ellipsis only while streaming, and a finished empty bubble
                // stays blank. For example, text "" with streaming true shows "…", and with
                // streaming false shows nothing.
                Text(
                    bubble.text.ifEmpty { if (bubble.streaming) "…" else "" },
                    style = WellTypography.committeeText,
                    color = WellPalette.textPrimary,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                )
            }
        }
    } else {
        // Model replies take the full width without a surface, with the fixed label set above the
        // text.
        Column(Modifier.fillMaxWidth()) {
            Text(
                "引力井",
                style = WellTypography.fieldLabel,
                color = WellPalette.gold,
                modifier = Modifier.padding(bottom = 6.dp),
            )
            Text(
                bubble.text.ifEmpty { if (bubble.streaming) "…" else "" },
                style = WellTypography.committeeText,
                color = WellPalette.textPrimary,
            )
        }
    }
}

@Composable
internal fun EmptyHint() {
    AppCard(containerColor = WellPalette.subtleSurface, border = WellPalette.hairline) {
        Text("一次只问一个问题", style = WellTypography.cardTitle, color = WellPalette.textPrimary)
        Text(
            "不急着分析，先把事情说清楚。引力井会一问一问地追，直到它判断这个问题的铁律。",
            style = WellTypography.cardSub,
            color = WellPalette.cardSubText,
            modifier = Modifier.padding(top = 10.dp),
        )
        Text(
            "随手写下的东西，会自己装订成「未整理原文」等你来结算——这里不需要先想清楚。",
            style = WellTypography.cardSub,
            color = WellPalette.textTertiary,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

@Composable
private fun ResumeCard(resume: ExplorationResume, onContinue: () -> Unit, onRestart: () -> Unit) {
    AppCard(modifier = Modifier.padding(horizontal = 20.dp, vertical = 18.dp)) {
        Text("上次的勘探没聊完", style = WellTypography.cardTitle, color = WellPalette.textPrimary)
        Text(
            buildString {
                append("已进行 ${resume.turns} 问")
                resume.startedOn?.let { append("，开始于 $it") }
                append("。")
            },
            style = WellTypography.cardSub,
            color = WellPalette.cardSubText,
            modifier = Modifier.padding(top = 8.dp),
        )
        Row(
            Modifier.padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Both buttons only forward to the view model; this card holds no choice of its own.
            PrimaryButton("继续", onContinue)
            SecondaryButton("重新开始", onRestart)
        }
        Text(
            "重新开始只丢掉这次没聊完的对话；已经写进勘探记录的内容不会动。",
            style = WellTypography.cardSub,
            color = WellPalette.textTertiary,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
}

@Composable
private fun ConfirmationCard(confirmation: Confirmation, onAnswer: (String) -> Unit) {
    AppCard {
        Text("这几条是你的铁律吗", style = WellTypography.cardTitle, color = WellPalette.textPrimary)
        Text(
            confirmation.prompt,
            style = WellTypography.focusText,
            color = WellPalette.strongText,
            modifier = Modifier.padding(top = 8.dp),
        )

        HorizontalDivider(
            Modifier.padding(vertical = 14.dp),
            color = WellPalette.dividerSoft,
        )

        // The first option becomes the emphasized full-width button and every later one a text
        // button. Each sends option.key, not its label. For options A, B and C, A is primary while
        // B and C are text buttons. An empty options list renders no buttons.
        confirmation.options.forEachIndexed { index, option ->
            if (index == 0) {
                PrimaryButton(option.label, { onAnswer(option.key) }, Modifier.fillMaxWidth())
            } else {
                TextButton(onClick = { onAnswer(option.key) }, modifier = Modifier.fillMaxWidth()) {
                    Text(option.label, style = WellTypography.button, color = WellPalette.navy)
                }
            }
        }
    }
}

@Composable
private fun ReceiptCard(receipts: List<ExplorationReceipt>) {
    AppCard {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each receipt shows its summary line followed by its path, indented 13dp beneath it.
            for (receipt in receipts) {
                ReceiptLine(receipt.summary)
                Text(
                    receipt.path,
                    style = WellTypography.cardSub,
                    color = WellPalette.textTertiary,
                    modifier = Modifier.padding(start = 13.dp),
                )
            }
        }
    }
}

@Composable
private fun FailureCard(failure: ExplorationFailure, onRetry: () -> Unit, onDismiss: () -> Unit) {
    NoticeCard(
        title = "这一轮没完成",
        text = failure.message,
        tone = NoticeTone.DANGER,
    ) {
        Column {
            // The saved-location line appears only when rawSavedAt is non-null.
            failure.rawSavedAt?.let {
                Text(
                    "原文已另存：$it",
                    style = WellTypography.cardSub,
                    color = WellPalette.cardSubText,
                )
            }
            // Dismiss is always offered, while retry appears only when the failure reports
            // canRetry.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text("好") }
                if (failure.canRetry) {
                    TextButton(onClick = onRetry) { Text("重试", color = WellPalette.navy) }
                }
            }
        }
    }
}

@Composable
private fun BottomBar(
    state: ExplorationUiState,
    onInput: (String) -> Unit,
    onSend: () -> Unit,
    onRefine: () -> Unit,
    onCancel: () -> Unit,
    onRestart: () -> Unit,
    onBack: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(WellPalette.cardBackground),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        HorizontalDivider(color = WellPalette.hairline)
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Once finished, the composer is replaced by a closing message with restart and back
            // actions. return@Column leaves the lambda so nothing below is composed.
            if (state.finished) {
                Text(
                    "铁律已经立好了。下一步通常是写一篇雷达，看看最近的航向。",
                    style = WellTypography.cardSub,
                    color = WellPalette.cardSubText,
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onRestart) { Text("再来一段") }
                    TextButton(onClick = onBack) { Text("返回") }
                }
                return@Column
            }

            // From the seventh turn on, suggest moving to refining.
            if (state.turns >= ExplorationViewModel.HINT_AFTER) {
                Text(
                    "已经聊了 ${state.turns} 问，可以进入提炼了。",
                    style = WellTypography.cardSub,
                    color = WellPalette.yellow,
                )
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // The field is disabled while a turn runs and grows from one to four lines; the
                // keyboard's send action calls onSend.
                AppTextField(
                    value = state.input,
                    onValueChange = onInput,
                    modifier = Modifier.weight(1f),
                    placeholder = "说你的回答…",
                    enabled = !state.running,
                    minLines = 1,
                    maxLines = 4,
                    imeAction = ImeAction.Send,
                    onImeAction = onSend,
                )
                Spacer(Modifier.width(10.dp))
                // Enabled only when idle and the input has a non-whitespace character, so input of
                // only spaces keeps it disabled.
                PrimaryButton(
                    "发送",
                    onSend,
                    enabled = !state.running && state.input.isNotBlank(),
                )
            }

            // Cancel while a turn is running; refine once there is a conversation.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel is shown only while a turn is running, so the row holds only the refine
                // button when idle.
                if (state.running) {
                    TextButton(onClick = onCancel) { Text("停一下", color = WellPalette.gold) }
                }
                // Refine needs an idle state and at least one bubble, so it stays disabled on an
                // empty conversation.
                TextButton(onClick = onRefine, enabled = !state.running && state.bubbles.isNotEmpty()) {
                    Text("提炼", color = WellPalette.navy)
                }
            }
        }
    }
}
