/*
 * Builds the home screen in Compose. HomeRoute gets HomeViewModel, collects its uiState, and runs
 * three effects: a refresh, a check for whether to open onboarding, and the routing of any pending
 * intent to navigation callbacks. It then passes that state and the view model's methods to the
 * stateless HomeScreen. HomeScreen draws a LazyColumn with a header, a status card (or a setup
 * card), a numbered subsystem list, an optional message and a free-text box. Typing goes to
 * editInput and sending goes to routeInput. Whatever pendingIntent later shows up in state is
 * handled once by HomeRoute and then cleared with consumeIntent.
 */
package com.callerix.gravitywell.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.callerix.gravitywell.core.intent.Intent
import com.callerix.gravitywell.core.skill.SubsystemId
import com.callerix.gravitywell.core.ui.component.AppCard
import com.callerix.gravitywell.core.ui.component.AppHeader
import com.callerix.gravitywell.core.ui.component.AppTextField
import com.callerix.gravitywell.core.ui.component.EmptyBlock
import com.callerix.gravitywell.core.ui.component.FieldLabel
import com.callerix.gravitywell.core.ui.component.NoticeCard
import com.callerix.gravitywell.core.ui.component.NoticeTone
import com.callerix.gravitywell.core.ui.component.PrimaryButton
import com.callerix.gravitywell.core.ui.component.SectionTitle
import com.callerix.gravitywell.core.ui.theme.WellPalette
import com.callerix.gravitywell.core.ui.theme.WellTypography

@Composable
fun HomeRoute(
    onOpenOnboarding: () -> Unit,
    onOpenIntervention: (String?) -> Unit,
    onOpenExploration: () -> Unit,
    onOpenRadar: () -> Unit,
    onOpenCommittee: () -> Unit,
    onOpenExecution: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The view model comes from the current ViewModelStoreOwner through HomeViewModel.Factory, so
    // every recomposition reuses the same instance and its state.
    val viewModel: HomeViewModel = viewModel(factory = HomeViewModel.Factory)
    // Collection runs only while the lifecycle is at least STARTED, and reading through the
    // delegate makes HomeRoute recompose whenever uiState emits.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // Keyed on Unit, so refresh runs once each time HomeRoute enters composition, including when
    // the user comes back to this destination, and not on ordinary recompositions.
    LaunchedEffect(Unit) { viewModel.refresh() }
    // Maps each SubsystemId to its navigation callback. The when covers every entry, so adding an
    // entry needs a new branch here. Intervention is opened with a null mode, unlike an
    // Intent.Intervention, which passes its own mode.
    val openSubsystem: (SubsystemId) -> Unit = { subsystem ->
        when (subsystem) {
            SubsystemId.EXPLORATION -> onOpenExploration()
            SubsystemId.RADAR -> onOpenRadar()
            SubsystemId.INTERVENTION -> onOpenIntervention(null)
            SubsystemId.COMMITTEE -> onOpenCommittee()
            SubsystemId.EXECUTION -> onOpenExecution()
        }
    }
    // Re-runs on the first composition and whenever checked or initialized changes. The decision
    // itself lives in shouldOpenOnboarding, and this effect only acts on its answer.
    LaunchedEffect(state.checked, state.initialized) {
        if (viewModel.shouldOpenOnboarding()) onOpenOnboarding()
    }
    // Route a pending intent once, then clear it.
    LaunchedEffect(state.pendingIntent) {
        // A null intent means nothing is waiting, so the effect ends without calling
        // consumeIntent.
        val intent = state.pendingIntent ?: return@LaunchedEffect
        when (intent) {
            Intent.Initialize -> onOpenOnboarding()
            is Intent.Open -> openSubsystem(intent.subsystem)
            is Intent.Intervention -> onOpenIntervention(intent.mode)
            // The rest only show the message the view model set.
            Intent.Home, Intent.Quit, is Intent.AddTodo -> Unit
        }
        // Clearing comes after navigation. If the intent stayed in state, the effect would fire
        // again for it when HomeRoute re-entered composition and would navigate a second time.
        viewModel.consumeIntent()
    }

    // HomeScreen holds no state of its own; it only reads state and calls back, so it can be
    // previewed with a plain HomeUiState.
    HomeScreen(
        state = state,
        onInput = viewModel::editInput,
        onSend = viewModel::routeInput,
        onOpenSubsystem = openSubsystem,
        onOpenOnboarding = onOpenOnboarding,
        onOpenSettings = onOpenSettings,
        onDismissMessage = viewModel::dismissMessage,
        modifier = modifier,
    )
}

@Composable
fun HomeScreen(
    state: HomeUiState,
    onInput: (String) -> Unit,
    onSend: () -> Unit,
    onOpenSubsystem: (SubsystemId) -> Unit,
    onOpenOnboarding: () -> Unit,
    onOpenSettings: () -> Unit,
    onDismissMessage: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each block is its own item, spaced 20dp apart. The message item exists only while a message
    // is set, so the items after it shift.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(WellPalette.pageBackground),
        contentPadding = PaddingValues(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        item {
            // The subtitle shows the loading text until checked becomes true.
            AppHeader(
                title = "引力井",
                subtitle = if (state.checked) "你的方向，你的判断" else "正在读取你的数据…",
                eyebrow = "人生导航系统",
                trailing = {
                    TextButton(
                        onClick = onOpenSettings,
                        modifier = Modifier.semantics { contentDescription = "设置" },
                        content = { Text("设置", color = WellPalette.headerMeta, style = WellTypography.fieldValue) },
                    )
                },
            )
        }

        item {
            // The setup card appears only once the check has finished and found no initialization.
            // While checked is false, StatusCard is drawn from whatever the state holds. For
            // example, checked=false and initialized=false still shows StatusCard.
            if (state.checked && !state.initialized) {
                UninitializedCard(onOpenOnboarding, Modifier.padding(horizontal = 20.dp))
            } else {
                StatusCard(state, onOpenOnboarding, onOpenSubsystem, Modifier.padding(horizontal = 20.dp))
            }
        }

        item {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SectionTitle(title = "去哪里", trailing = "五个子系统")
                AppCard(contentPadding = PaddingValues(vertical = 4.dp)) {
                    // Entries are numbered in declaration order starting from 1. The 52dp divider
                    // inset equals EntryRow's 18dp start padding plus its 34dp number column, so
                    // each line starts under the titles. No divider follows the last entry.
                    SubsystemId.entries.forEachIndexed { index, subsystem ->
                        EntryRow(index + 1, subsystem) { onOpenSubsystem(subsystem) }
                        if (index != SubsystemId.entries.lastIndex) {
                            HorizontalDivider(
                                modifier = Modifier.padding(start = 52.dp),
                                color = WellPalette.dividerSoft,
                            )
                        }
                    }
                }
            }
        }

        // Tapping anywhere on the notice calls dismissMessage. Once message turns null, the item
        // is removed.
        state.message?.let { message ->
            item {
                Box(modifier = Modifier.padding(horizontal = 20.dp)) {
                    NoticeCard(
                        text = message,
                        modifier = Modifier.clickable(onClick = onDismissMessage),
                        tone = NoticeTone.INFO,
                    )
                }
            }
        }

        item {
            // Passes the whole state, since FreeInput reads both input and its blankness.
            FreeInput(state, onInput, onSend, Modifier.padding(horizontal = 20.dp))
        }
    }
}

@Composable
private fun StatusCard(
    state: HomeUiState,
    onOpenOnboarding: () -> Unit,
    onOpenSubsystem: (SubsystemId) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Zero card padding lets each StatusRow's click area and ripple fill the card's full width.
    // The title gets its own padding instead.
    AppCard(modifier = modifier, contentPadding = PaddingValues(0.dp)) {
        Column(
            modifier = Modifier.padding(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 6.dp),
        ) {
            SectionTitle(title = "我的状态")
        }
        // A set firstRule shows as "已立 · " plus the rule with a green dot. Null shows "还没立", and
        // tapping the row goes to exploration.
        StatusRow(
            label = "铁律",
            value = state.firstRule?.let { "已立 · $it" } ?: "还没立",
            ready = state.firstRule != null,
            onClickLabel = "去勘探立铁律",
        ) { onOpenSubsystem(SubsystemId.EXPLORATION) }
        // The count drives both the text and the dot. For example, 0 gives "还没录入", and 3 gives "已记
        // 3 条" with a green dot. This row opens onboarding, not a subsystem.
        StatusRow(
            label = "画像",
            value = if (state.profileEntries == 0) "还没录入" else "已记 ${state.profileEntries} 条",
            ready = state.profileEntries > 0,
            onClickLabel = "去录入个人信息",
            onClick = onOpenOnboarding,
        )
        // A null lastLog shows "还没有", and tapping opens radar.
        StatusRow(
            label = "最近日志",
            value = state.lastLog ?: "还没有",
            ready = state.lastLog != null,
            onClickLabel = "去雷达看日志",
        ) { onOpenSubsystem(SubsystemId.RADAR) }
    }
}

@Composable
private fun UninitializedCard(onOpenOnboarding: () -> Unit, modifier: Modifier = Modifier) {
    // The only action here is the primary button that starts onboarding.
    AppCard(modifier = modifier) {
        EmptyBlock(
            title = "这个数据目录还没初始化",
            body = "建好目录和模板、录入四条基本信息，大约三分钟。",
            action = { PrimaryButton("开始初始化", onOpenOnboarding) },
        )
    }
}

@Composable
private fun StatusRow(
    label: String,
    value: String,
    ready: Boolean,
    onClickLabel: String,
    onClick: () -> Unit,
) {
    // The whole row is the touch target, with a 52dp minimum height, and onClickLabel gives screen
    // readers a description of what tapping does.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(onClickLabel = onClickLabel, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 6dp status dot that is green when ready and the idle colour otherwise.
        Box(
            Modifier
                .size(6.dp)
                .background(
                    color = if (ready) WellPalette.green else WellPalette.timelineDotIdle,
                    shape = CircleShape,
                ),
        )
        Spacer(Modifier.width(10.dp))
        // The fixed 72dp label width keeps the values of all rows lined up in one column.
        Text(
            text = label,
            modifier = Modifier.width(72.dp),
            color = WellPalette.cardSubText,
            style = WellTypography.fieldLabel,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = if (ready) WellPalette.textPrimary else WellPalette.textTertiary,
            style = WellTypography.fieldValue,
        )
        // Semantics are cleared so screen readers skip the decorative chevron.
        Text("›", color = WellPalette.textTertiary, fontSize = 18.sp, modifier = Modifier.clearAndSetSemantics {})
    }
}

@Composable
private fun EntryRow(index: Int, subsystem: SubsystemId, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable(onClickLabel = "打开${subsystem.label}", onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = index.toString().padStart(2, '0'),
            modifier = Modifier.width(34.dp),
            color = WellPalette.gold,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Serif,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The subsystem's label and blurb come from the enum entry itself.
            Text(subsystem.label, color = WellPalette.textPrimary, style = WellTypography.phaseName)
            Text(subsystem.blurb, color = WellPalette.cardSubText, style = WellTypography.cardSub)
        }
        Spacer(Modifier.width(8.dp))
        // Decorative chevron, hidden from accessibility just like the one in StatusRow.
        Text("›", color = WellPalette.textTertiary, fontSize = 18.sp, modifier = Modifier.clearAndSetSemantics {})
    }
}

@Composable
private fun FreeInput(
    state: HomeUiState,
    onInput: (String) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FieldLabel("或者直接说一句")
        // The field grows from two to four lines, and the keyboard shows a Send action.
        AppTextField(
            value = state.input,
            onValueChange = onInput,
            placeholder = "我陷入了完美主义 / 今天过得怎么样…",
            minLines = 2,
            maxLines = 4,
            imeAction = ImeAction.Send,
            onImeAction = onSend,
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Only the button checks for blank or whitespace-only input. The keyboard Send action
            // calls the same onSend directly, so routeInput receives whatever text is present.
            PrimaryButton(label = "开始", onClick = onSend, enabled = state.input.isNotBlank())
        }
    }
}
