package com.callerix.gravitywell.feature.execution

import androidx.compose.foundation.ScrollState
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.callerix.gravitywell.core.markdown.TodoAnalysis
import com.callerix.gravitywell.core.session.Confirmation
import com.callerix.gravitywell.core.ui.component.AppCard
import com.callerix.gravitywell.core.ui.component.AppHeader
import com.callerix.gravitywell.core.ui.component.AppTextField
import com.callerix.gravitywell.core.ui.component.FieldLabel
import com.callerix.gravitywell.core.ui.component.MetaRow
import com.callerix.gravitywell.core.ui.component.NoticeCard
import com.callerix.gravitywell.core.ui.component.NoticeTone
import com.callerix.gravitywell.core.ui.component.PrimaryButton
import com.callerix.gravitywell.core.ui.component.ReceiptLine
import com.callerix.gravitywell.core.ui.component.SecondaryButton
import com.callerix.gravitywell.core.ui.component.SectionTitle
import com.callerix.gravitywell.core.ui.theme.WellPalette
import com.callerix.gravitywell.core.ui.theme.WellTypography
import com.callerix.gravitywell.feature.well.WellBoardScreen

/** 待办池卡片上最多直接显示的条数。 */
private const val MAX_VISIBLE = 4

/**
 * 执行之井：输入 → 生成（或导入）→ 导航图。生成、待办分析、写入和导出都交给 ViewModel。
 */
@Composable
fun ExecutionRoute(
    onBack: () -> Unit,
    onOpenExploration: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The factory builds the ViewModel, and viewModel() returns the same instance for this owner
    // on every recomposition.
    val viewModel: ExecutionViewModel = viewModel(factory = ExecutionViewModel.Factory)
    // Each new UI state emission recomposes the route, and collection pauses while the lifecycle
    // is below STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // Because state is a delegated local, the lambda captures the State object and reads hasBoard
    // when it is invoked, not when it is remembered. This lets a callback created once still
    // report whether a board exists at click time.
    val onGenerate = remember(viewModel) { { hint: String -> viewModel.generate(state.hasBoard, hint) } }
    // Keying on viewModel keeps the same function instances across recompositions for as long as
    // the ViewModel is the same.
    val onRetry = remember(viewModel) { viewModel::retry }
    val onTodo = remember(viewModel) { { text: String -> viewModel.editTodo(text) } }
    val onAnalyzeTodo = remember(viewModel) { viewModel::analyzeTodo }
    val onConfirmPlacement = remember(viewModel) { { optionKey: String -> viewModel.confirmPlacement(optionKey) } }
    val onCancelTodo = remember(viewModel) { viewModel::cancelTodo }
    val onExportHtml = remember(viewModel) { viewModel::exportHtml }

    // All state and actions arrive as parameters, so ExecutionScreen never reads the ViewModel
    // itself.
    ExecutionScreen(
        state = state,
        onBack = onBack,
        onOpenExploration = onOpenExploration,
        onGenerate = onGenerate,
        onRetry = onRetry,
        onTodo = onTodo,
        onAnalyzeTodo = onAnalyzeTodo,
        onConfirmPlacement = onConfirmPlacement,
        onCancelTodo = onCancelTodo,
        onExportHtml = onExportHtml,
        modifier = modifier,
    )
}

/**
 * boardScrollState defaults to a remembered state inside this function. A caller can pass its own
 * to keep or drive the board's scroll position.
 */
@Composable
fun ExecutionScreen(
    state: ExecutionUiState,
    onBack: () -> Unit,
    onOpenExploration: () -> Unit,
    onGenerate: (String) -> Unit,
    onRetry: () -> Unit,
    onTodo: (String) -> Unit,
    onAnalyzeTodo: () -> Unit,
    onConfirmPlacement: (String) -> Unit,
    onCancelTodo: () -> Unit,
    onExportHtml: () -> Unit,
    modifier: Modifier = Modifier,
    boardScrollState: ScrollState = rememberScrollState(),
) {
    // imePadding adds bottom padding equal to the keyboard inset, so the fields in EmptyState and
    // Controls move up when the keyboard opens.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(WellPalette.pageBackground)
            .imePadding(),
    ) {
        AppHeader(
            eyebrow = "执行之井",
            title = "把结论落成一张导航图",
            onBack = onBack,
        )

        // Branch order matters because loading is checked first. A spinner therefore replaces even
        // an existing board while loading is true.
        when {
            state.loading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = WellPalette.navy, strokeWidth = 2.dp)
                }
            }

            // EmptyState gets only what generation needs, and it is the only place the exploration
            // shortcut is passed to FailureCard.
            !state.hasBoard -> EmptyState(
                generating = state.generating,
                notices = state.notices,
                failure = state.failure,
                importWarnings = state.importWarnings,
                onGenerate = onGenerate,
                onRetry = onRetry,
                onOpenExploration = onOpenExploration,
            )

            else -> {
                // This Column does not scroll. Controls takes its natural height and the board
                // gets the rest through weight(1f), so a failure, an analysis card or several
                // notices shrink the board area.
                Controls(
                    state = state,
                    onGenerate = onGenerate,
                    onRetry = onRetry,
                    onTodo = onTodo,
                    onAnalyzeTodo = onAnalyzeTodo,
                    onConfirmPlacement = onConfirmPlacement,
                    onCancelTodo = onCancelTodo,
                    onExportHtml = onExportHtml,
                )
                HorizontalDivider(color = WellPalette.hairline)
                // This branch relies on board being non-null whenever hasBoard is true, and the
                // `!!` assumes that rule.
                WellBoardScreen(
                    state = state.board!!.toWellBoardUiState(),
                    scrollState = boardScrollState,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun EmptyState(
    generating: Boolean,
    notices: List<String>,
    failure: ExecutionFailure?,
    importWarnings: List<String>,
    onGenerate: (String) -> Unit,
    onRetry: () -> Unit,
    onOpenExploration: () -> Unit,
) {
    // The hint lives in plain remember, so it resets whenever EmptyState leaves composition, for
    // example when loading starts or a board appears.
    var hint by remember { mutableStateOf("") }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        AppCard {
            SectionTitle("还没有导航图")
            Text(
                "执行之井会把铁律、最近的雷达报告和委员会纪要读一遍，拆成四个里程碑、一份当前聚焦和一张冻结清单。" +
                    "生成完之后它就是一份普通的 `执行任务.md`，PC 端可以直接打开，也可以被 PC 端覆盖。",
                Modifier.padding(top = 10.dp),
                style = WellTypography.cardSub,
                color = WellPalette.cardSubText,
            )

            // The field is disabled while generating. The Done action sends a hint only when not
            // generating and the untrimmed length is under 2000, so 2000 characters sends nothing.
            // "  focus  " (length 9) sends "focus", and an empty hint sends "".
            AppTextField(
                value = hint,
                onValueChange = { hint = it },
                modifier = Modifier.padding(top = 14.dp),
                label = "这次想强调什么（可选）",
                maxLines = 1,
                enabled = !generating,
                imeAction = ImeAction.Done,
                onImeAction = {
                    if (!generating && hint.length < 2000) onGenerate(hint.trim())
                },
            )

            // The progress text, when shown, sits to the left of the button in an end-aligned row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (generating) {
                    Text(
                        "正在生成…",
                        style = WellTypography.cardSub,
                        color = WellPalette.cardSubText,
                    )
                }
                // Enablement checks only the length limit, while the generating flag goes to the
                // button's loading parameter.
                PrimaryButton(
                    label = "生成导航图",
                    onClick = { onGenerate(hint.trim()) },
                    enabled = hint.length < 2000,
                    loading = generating,
                )
            }
        }

        // The exploration callback is passed here, so the "去勘探" button can only appear on the
        // empty screen.
        failure?.let { FailureCard(it, onRetry, onOpenExploration) }
        // Each notice gets its own card, in list order.
        notices.forEach { NoticeLine(it) }
        if (importWarnings.isNotEmpty()) ImportWarningCard(importWarnings)
    }
}

@Composable
private fun Controls(
    state: ExecutionUiState,
    onGenerate: (String) -> Unit,
    onRetry: () -> Unit,
    onTodo: (String) -> Unit,
    onAnalyzeTodo: () -> Unit,
    onConfirmPlacement: (String) -> Unit,
    onCancelTodo: () -> Unit,
    onExportHtml: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Passing null for exploration means a failure that needs exploration shows a retry button
        // only if canRetry is also true.
        state.failure?.let {
            FailureCard(it, onRetry, onOpenExploration = null)
        }

        // The card needs both the analysis and the confirmation. With only one of them, nothing is
        // shown, but the input below still follows analysis alone.
        if (state.analysis != null && state.confirmation != null) {
            AnalysisCard(
                analysis = state.analysis,
                confirmation = state.confirmation,
                onChoose = onConfirmPlacement,
                onCancel = onCancelTodo,
            )
        }

        state.notices.forEach { NoticeLine(it) }
        // Only the last two receipts are shown, oldest first. With five receipts, the fourth and
        // fifth appear.
        state.receipts.takeLast(2).forEach { receipt ->
            ReceiptLine("已写入 ${receipt.path} · ${receipt.summary}")
        }

        // The pool card is skipped when there is no board or the pool is empty.
        state.board?.todoPool?.takeIf { it.isNotEmpty() }?.let { pool ->
            TodoPoolCard(items = pool, modifier = Modifier.fillMaxWidth())
        }

        // 新待办：输入后先分析，确认落点之前不写入。
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The input locks while an analysis is running or a result is waiting for a choice or
            // cancel. Its Done action uses the same conditions as the button's enabled state.
            AppTextField(
                value = state.todoText,
                onValueChange = onTodo,
                modifier = Modifier.weight(1f),
                placeholder = "有新的事想加进来？",
                maxLines = 1,
                enabled = !state.analyzingTodo && state.analysis == null,
                imeAction = ImeAction.Done,
                onImeAction = {
                    if (state.todoText.isNotBlank() && state.analysis == null) onAnalyzeTodo()
                },
            )
            // Enabled needs non-blank text and no pending result, and analyzingTodo is passed only
            // as the loading flag.
            PrimaryButton(
                label = "分析",
                onClick = onAnalyzeTodo,
                enabled = state.todoText.isNotBlank() && state.analysis == null,
                loading = state.analyzingTodo,
            )
        }

        // During generation, export and regenerate are replaced by a status text, so neither can
        // be started until generation ends.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (state.generating) {
                Text(
                    "正在重新生成…",
                    style = WellTypography.cardSub,
                    color = WellPalette.cardSubText,
                )
            } else {
                // While exporting, the button is disabled and its label changes, which blocks a
                // second export request.
                SecondaryButton(
                    label = if (state.exporting) "导出中…" else "导出看板 HTML",
                    onClick = onExportHtml,
                    enabled = !state.exporting,
                )
                Spacer(Modifier.width(8.dp))
                // Regenerating sends an empty hint. The route's callback adds the current
                // hasBoard, which is true in this layout.
                SecondaryButton(
                    label = "重新生成",
                    onClick = { onGenerate("") },
                )
            }
        }

        // Import warnings stay at the bottom of the controls, below the action buttons.
        if (state.importWarnings.isNotEmpty()) ImportWarningCard(state.importWarnings)
    }
}

/**
 * 待办池：只显示前几条，其余指向 `执行任务.md`。
 */
@Composable
private fun TodoPoolCard(
    items: List<String>,
    modifier: Modifier = Modifier,
) {
    // The pool card uses a subtle surface and hairline border, with tighter padding than the
    // default card.
    AppCard(
        modifier = modifier,
        containerColor = WellPalette.subtleSurface,
        border = WellPalette.hairline,
        contentPadding = PaddingValues(14.dp),
    ) {
        // The trailing count is the full pool size, not the number of lines shown.
        SectionTitle("待办池", trailing = "${items.size} 条")
        Column(
            Modifier.padding(top = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // With six items, four are listed and the line below reads "还有 2 条". With exactly four
            // items, no extra line appears.
            items.take(MAX_VISIBLE).forEach { item ->
                Text("· $item", style = WellTypography.cardSub, color = WellPalette.textPrimary)
            }
            if (items.size > MAX_VISIBLE) {
                Text(
                    "还有 ${items.size - MAX_VISIBLE} 条，在 执行任务.md 里",
                    style = WellTypography.cardSub,
                    color = WellPalette.cardSubText,
                )
            }
        }
    }
}

/**
 * 插入待办前的确认卡：先展示分析结果，再让用户选落点或取消。
 */
@Composable
private fun AnalysisCard(
    analysis: TodoAnalysis,
    confirmation: Confirmation,
    onChoose: (String) -> Unit,
    onCancel: () -> Unit,
) {
    AppCard(
        containerColor = WellPalette.subtleSurface,
        border = WellPalette.hairline,
        contentPadding = PaddingValues(16.dp),
    ) {
        // The prompt text comes from the confirmation, while the rows below come from the
        // analysis.
        Text(confirmation.prompt, style = WellTypography.cardTitle, color = WellPalette.textPrimary)

        Column(
            Modifier.padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Rows whose value is blank are dropped by AnalysisRow, so the card can show fewer
            // than five rows.
            AnalysisRow("冲突", analysis.conflict)
            AnalysisRow("耗时", analysis.duration)
            AnalysisRow("影响", analysis.impact)
            AnalysisRow("优先级", analysis.priority)
            AnalysisRow("理由", analysis.reason)
        }

        Text(
            "确认之前什么都没写。选好之后只会在对应区块多一行，里程碑和时间窗口都不会动。",
            Modifier.padding(top = 10.dp),
            style = WellTypography.cardSub,
            color = WellPalette.cardSubText,
        )

        // The first option becomes the primary button and the rest are secondary. Each one sends
        // its own key, and with no options only the cancel button remains.
        confirmation.options.forEachIndexed { index, option ->
            val onClick = { onChoose(option.key) }
            if (index == 0) {
                PrimaryButton(
                    label = option.label,
                    onClick = onClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                )
            } else {
                SecondaryButton(
                    label = option.label,
                    onClick = onClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                )
            }
        }
        // Cancel is always shown, whatever the number of options.
        TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) {
            Text("取消")
        }
    }
}

/**
 * AnalysisRow renders a label and value pair, or nothing when the value is blank.
 */
@Composable
private fun AnalysisRow(label: String, value: String) {
    // An early return emits no layout, so no empty row takes up space.
    if (value.isBlank()) return
    MetaRow(label = label, value = value)
}

@Composable
private fun FailureCard(
    failure: ExecutionFailure,
    onRetry: () -> Unit,
    onOpenExploration: (() -> Unit)?,
) {
    // The title depends on needsExploration, and both cases use the danger tone.
    NoticeCard(
        text = failure.message,
        title = if (failure.needsExploration) "还差一步" else "这次没完成",
        tone = NoticeTone.DANGER,
    ) {
        Column {
            // The saved-raw path line appears only when rawSavedAt is non-null.
            failure.rawSavedAt?.let {
                Text(
                    "原文已另存：$it",
                    style = WellTypography.cardSub,
                    color = WellPalette.cardSubText,
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Exploration wins over retry when a callback is available. If neither branch
                // matches, the row stays empty and the card shows the message only.
                when {
                    failure.needsExploration && onOpenExploration != null -> {
                        PrimaryButton(label = "去勘探", onClick = onOpenExploration)
                    }

                    failure.canRetry -> {
                        TextButton(onClick = onRetry) { Text("再试一次") }
                    }
                }
            }
        }
    }
}

@Composable
private fun NoticeLine(text: String) {
    // Each notice is a gold-tinted card with a fixed label above the text.
    AppCard(
        containerColor = WellPalette.goldSoft,
        border = WellPalette.hairline,
        contentPadding = PaddingValues(14.dp),
    ) {
        FieldLabel("提醒")
        Text(
            text,
            Modifier.padding(top = 6.dp),
            style = WellTypography.cardSub,
            color = WellPalette.cardSubText,
        )
    }
}

/**
 * Both callers check for a non-empty list first, so the title count is always at least 1.
 */
@Composable
private fun ImportWarningCard(warnings: List<String>) {
    // Each warning goes on its own bulleted line, and the count in the title equals the list size.
    NoticeCard(
        text = warnings.joinToString("\n") { "· $it" },
        title = "这份文件有 ${warnings.size} 处没读懂",
        tone = NoticeTone.WARNING,
    )
}
