package com.callerix.gravitywell.feature.committee

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.callerix.gravitywell.core.markdown.CommitteePersona
import com.callerix.gravitywell.core.markdown.CommitteeStatement
import com.callerix.gravitywell.core.markdown.TopicResult
import com.callerix.gravitywell.core.markdown.render.MarkdownText
import com.callerix.gravitywell.core.session.Confirmation
import com.callerix.gravitywell.core.ui.component.AppCard
import com.callerix.gravitywell.core.ui.component.AppFilterChip
import com.callerix.gravitywell.core.ui.component.AppHeader
import com.callerix.gravitywell.core.ui.component.AppTextField
import com.callerix.gravitywell.core.ui.component.FieldLabel
import com.callerix.gravitywell.core.ui.component.NoticeCard
import com.callerix.gravitywell.core.ui.component.NoticeTone
import com.callerix.gravitywell.core.ui.component.PrimaryButton
import com.callerix.gravitywell.core.ui.component.ReceiptLine
import com.callerix.gravitywell.core.ui.component.SecondaryButton
import com.callerix.gravitywell.core.ui.component.SectionTitle
import com.callerix.gravitywell.core.ui.theme.WellPalette
import com.callerix.gravitywell.core.ui.theme.WellTypography

@Composable
fun CommitteeRoute(onBack: () -> Unit, onOpenExploration: () -> Unit, modifier: Modifier = Modifier) {
    val vm: CommitteeViewModel = viewModel(factory = CommitteeViewModel.Factory)
    val state by vm.uiState.collectAsStateWithLifecycle()
    // Positional like RadarRoute: keep this order matched to CommitteeScreen's parameters.
    CommitteeScreen(
        state,
        vm::editFirst, vm::editSecond, vm::editTrustedName, vm::editTrustedMaterial,
        vm::editRoster, vm::saveRoster, vm::startMeeting, vm::nextTopic,
        vm::retryTopic, vm::saveMeeting, vm::newMeeting, vm::confirmIron,
        vm::cancel, vm::retry, vm::dismissFailure, onOpenExploration,
        onBack, modifier,
    )
}

/** 委员会：先定阵容，再按四个议题开会；纪要、确认与回执都在这一页。 */
@Composable
fun CommitteeScreen(
    state: CommitteeUiState,
    onFirst: (CommitteePersona) -> Unit,
    onSecond: (CommitteePersona) -> Unit,
    onTrustedName: (String) -> Unit,
    onTrustedMaterial: (String) -> Unit,
    onEditRoster: () -> Unit,
    onSaveRoster: () -> Unit,
    onStart: () -> Unit,
    onNextTopic: () -> Unit,
    onRetryTopic: () -> Unit,
    onSaveMeeting: () -> Unit,
    onNewMeeting: () -> Unit,
    onConfirmIron: (String) -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    onDismissFailure: () -> Unit,
    onOpenExploration: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxSize().background(WellPalette.pageBackground).imePadding()) {
        AppHeader(
            "委员会",
            Modifier,
            state.date?.let { "第 ${state.number} 次会议 · $it" } ?: "三种视角开一场季度会议",
            "季度会议",
            onBack,
            null,
        )
        if (state.loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(strokeWidth = 2.dp, color = WellPalette.navy)
            }
            return@Column
        }
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (state.editingRoster) {
                RosterEditor(state, onFirst, onSecond, onTrustedName, onTrustedMaterial, onSaveRoster)
            } else {
                RosterSummary(state, onEditRoster)
            }
            state.notices.forEach { NoticeCard(it, tone = NoticeTone.SUCCESS) }
            state.failure?.let { FailureCard(it, onRetry, onDismissFailure, onOpenExploration, onEditRoster) }
            // The raw text of a failed round (what the parser refused, or what came before an error) stays readable.
            if (state.liveText.isNotBlank()) {
                AppCard { SectionTitle("模型原文"); Text(state.liveText, Modifier.padding(top = 10.dp), style = WellTypography.cardSub, color = WellPalette.cardSubText) }
            }
            state.confirmation?.let { ConfirmationCard(it, onConfirmIron) }
            if (state.receipts.isNotEmpty()) ReceiptCard(state.receipts)
            MeetingCard(state, onStart, onNextTopic, onRetryTopic, onSaveMeeting, onNewMeeting, onCancel)
            if (state.warnings.isNotEmpty()) {
                NoticeCard(state.warnings.joinToString("\n"), title = "发言质量提醒", tone = NoticeTone.WARNING)
            }
            // Once saved, the minutes stand in for the topic cards.
            val minutes = state.meetingText
            if (state.finished && minutes != null) {
                AppCard { MarkdownText(minutes, textStyle = WellTypography.committeeText) }
            } else {
                state.topics.sortedWith(MeetingCardComparator()).forEach { TopicCard(it) }
            }
        }
    }
}

@Composable
private fun RosterEditor(
    state: CommitteeUiState,
    onFirst: (CommitteePersona) -> Unit,
    onSecond: (CommitteePersona) -> Unit,
    onTrustedName: (String) -> Unit,
    onTrustedMaterial: (String) -> Unit,
    onSaveRoster: () -> Unit,
) {
    AppCard {
        SectionTitle("委员会阵容")
        Text("两位技能视角，加一位你最信任的人。", Modifier.padding(top = 8.dp), style = WellTypography.cardSub, color = WellPalette.cardSubText)
        PersonaRow("技能 1", state.first, onFirst)
        PersonaRow("技能 2", state.second, onSecond)
        FieldLabel("第三视角", Modifier.padding(top = 14.dp, bottom = 6.dp))
        AppTextField(state.trustedName, onTrustedName, placeholder = "名字，比如 妈妈、老王")
        AppTextField(
            state.trustedMaterial, onTrustedMaterial, Modifier.padding(top = 10.dp),
            placeholder = "TA 常说的话、在意的事（可不填）", minLines = 3,
        )
        Row(Modifier.fillMaxWidth().padding(top = 14.dp), horizontalArrangement = Arrangement.End) {
            PrimaryButton("保存阵容", onSaveRoster)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PersonaRow(label: String, selected: CommitteePersona, onPick: (CommitteePersona) -> Unit) {
    FieldLabel(label, Modifier.padding(top = 14.dp, bottom = 6.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CommitteePersona.entries.forEach { p -> AppFilterChip(p.display, p == selected, { onPick(p) }) }
    }
}

@Composable
private fun RosterSummary(state: CommitteeUiState, onEditRoster: () -> Unit) {
    AppCard {
        SectionTitle("委员会阵容", trailing = if (state.savedRoster) "已保存" else null)
        Text(
            state.roster?.roles()?.joinToString(" / ") { it.name }.orEmpty(),
            Modifier.padding(top = 8.dp), style = WellTypography.focusText, color = WellPalette.strongText,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            if (!state.running) TextButton(onClick = onEditRoster) { Text("重新选人") }
        }
    }
}

@Composable
private fun MeetingCard(
    state: CommitteeUiState,
    onStart: () -> Unit,
    onNextTopic: () -> Unit,
    onRetryTopic: () -> Unit,
    onSaveMeeting: () -> Unit,
    onNewMeeting: () -> Unit,
    onCancel: () -> Unit,
) {
    val done = state.topics.size
    AppCard {
        SectionTitle(
            "会议",
            trailing = when {
                state.running -> "正在讨论…"
                state.finished -> "纪要已保存"
                state.started -> "已讨论 $done/${CommitteeUiState.TOPIC_COUNT} 个议题"
                else -> null
            },
        )
        Row(
            Modifier.fillMaxWidth().padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (state.running) TextButton(onClick = onCancel) { Text("停止") }
            // A finished topic can be rerun until the minutes are saved.
            if (state.started && !state.finished && !state.running && done > 0) SecondaryButton("重跑上一议题", onRetryTopic)
            when {
                state.finished && !state.running -> PrimaryButton("再开一场", onNewMeeting)
                state.needsSave -> PrimaryButton("保存纪要", onSaveMeeting)
                state.started && !state.finished -> PrimaryButton("讨论议题 ${state.nextIndex}", onNextTopic, enabled = state.canNext, loading = state.running)
                else -> PrimaryButton("开会", onStart, enabled = state.canStart, loading = state.running)
            }
        }
    }
}

@Composable
private fun TopicCard(topic: TopicResult) {
    AppCard {
        SectionTitle("${topic.index}. ${topic.title}")
        topic.statements.forEach { Statement(it, "") }
        if (topic.cross.isNotEmpty()) HorizontalDivider(Modifier.padding(vertical = 12.dp), color = WellPalette.dividerSoft)
        topic.cross.forEach { Statement(it, "（回应）") }
        Labelled("整合", topic.integration)
        topic.vote?.let { Labelled("投票", it.summary()) }
        topic.rules?.let { r ->
            Labelled("废除", r.remove.joinToString("；").ifBlank { "无" })
            Labelled("新增", r.add.joinToString("；").ifBlank { "无" })
        }
        topic.finalDecision?.let { Labelled("最终决议", it) }
        topic.sync?.drifts?.forEach { Labelled("偏航模式", "${it.name}：${it.detail}") }
    }
}

@Composable
private fun Statement(statement: CommitteeStatement, suffix: String) = Labelled(statement.role.name + suffix, statement.text)

@Composable
private fun Labelled(label: String, text: String) {
    Text(label, Modifier.padding(top = 10.dp), style = WellTypography.fieldLabel, color = WellPalette.gold)
    Text(text, style = WellTypography.committeeText, color = WellPalette.textPrimary)
}

@Composable
private fun ConfirmationCard(confirmation: Confirmation, onAnswer: (String) -> Unit) {
    AppCard {
        Text(confirmation.prompt, style = WellTypography.focusText, color = WellPalette.strongText)
        HorizontalDivider(Modifier.padding(vertical = 14.dp), color = WellPalette.dividerSoft)
        // The first option is the emphasised one; each sends its key.
        confirmation.options.forEachIndexed { index, option ->
            if (index == 0) PrimaryButton(option.label, { onAnswer(option.key) }, Modifier.fillMaxWidth())
            else TextButton(onClick = { onAnswer(option.key) }, modifier = Modifier.fillMaxWidth()) { Text(option.label, style = WellTypography.button, color = WellPalette.navy) }
        }
    }
}

@Composable
private fun ReceiptCard(receipts: List<CommitteeReceipt>) {
    AppCard {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            receipts.forEach { receipt ->
                ReceiptLine(receipt.summary)
                Text(receipt.path, Modifier.padding(start = 13.dp), style = WellTypography.cardSub, color = WellPalette.textTertiary)
            }
        }
    }
}

@Composable
private fun FailureCard(
    failure: CommitteeFailure,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    onOpenExploration: () -> Unit,
    onEditRoster: () -> Unit,
) {
    NoticeCard(failure.message, title = if (failure.canRetry) "这一轮没完成" else "还差一步", tone = NoticeTone.DANGER) {
        Column {
            failure.rawSavedAt?.let { Text("原文已另存：$it", style = WellTypography.cardSub, color = WellPalette.cardSubText) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onDismiss) { Text("好") }
                if (failure.canRetry) TextButton(onClick = onRetry) { Text("重试", color = WellPalette.navy) }
                if (failure.needsRoster) TextButton(onClick = onEditRoster) { Text("去选人", color = WellPalette.navy) }
                if (failure.needsExploration) PrimaryButton("去勘探", onOpenExploration)
            }
        }
    }
}
