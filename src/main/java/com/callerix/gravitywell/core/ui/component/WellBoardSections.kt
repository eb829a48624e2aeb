/*
 * Renders five board sections (stage background, timeline, milestones, focus items, frozen items),
 * each as a public composable that emits nothing when its data is empty and otherwise wraps its
 * content in WellCard under a WellCardTitle. The compact flag only changes layout: background
 * cells go from a two-up first row to one column, milestones from 4 to 2 columns, frozen items
 * from 2 to 1. Grid sections split their lists with chunked and pad short last rows with weighted
 * Spacers so every cell keeps an equal share of the row. Private helpers draw the individual
 * cells, dots and dividers, mostly with colors and text styles from WellPalette and
 * WellTypography.
 */
package com.callerix.gravitywell.core.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.callerix.gravitywell.core.domain.well.MilestoneStatus
import com.callerix.gravitywell.core.domain.well.TimelineStatus
import com.callerix.gravitywell.core.ui.theme.WellPalette
import com.callerix.gravitywell.core.ui.theme.WellTypography
import com.callerix.gravitywell.feature.well.BackgroundUi
import com.callerix.gravitywell.feature.well.FocusUi
import com.callerix.gravitywell.feature.well.MilestoneUi
import com.callerix.gravitywell.feature.well.TimelineUi

/** 看板各区块(背景/时间线/里程碑/聚焦/冻结),自带 WellCard 包裹 + 间距. */

private val GridGap = 12.dp
/**
 * Used both between milestone rows and between cards in a row, so the grid spacing is uniform both
 * ways.
 */
private val MilestoneGap = 10.dp
/**
 * Same dual role as MilestoneGap, applied to the frozen-item chips.
 */
private val FrozenGap = 8.dp

/** 阶段背景追溯: compact 时四格纵排; 否则首行两格并排, 其余两格各占整行. */
@Composable
fun WellBackgroundCard(background: BackgroundUi, compact: Boolean, modifier: Modifier = Modifier) {
    // The check covers the whole card, title included; when the card does show, a single null
    // field still gets a cell, rendered as a dash by BackgroundCell.
    if (background.isEmpty) return
    WellCard(modifier) {
        WellCardTitle("阶段背景追溯")
        if (compact) {
            // These cells carry no width modifier, so inside the Column each one is only as wide
            // as its own content.
            Column(verticalArrangement = Arrangement.spacedBy(GridGap)) {
                BackgroundCell("来源", background.source)
                BackgroundCell("决策原文", background.decision)
                BackgroundCell("杠杆说明", background.lever)
                BackgroundCell("委员会视角", background.quote, quote = true)
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(GridGap)) {
                Row(horizontalArrangement = Arrangement.spacedBy(GridGap)) {
                    // Equal weights split the row width, minus one GridGap, evenly between the two
                    // cells whatever their text length.
                    BackgroundCell("来源", background.source, Modifier.weight(1f))
                    BackgroundCell("决策原文", background.decision, Modifier.weight(1f))
                }
                // fillMaxWidth makes the full-row cells line up with the combined width of the
                // two-up row above.
                BackgroundCell("杠杆说明", background.lever, Modifier.fillMaxWidth())
                BackgroundCell("委员会视角", background.quote, Modifier.fillMaxWidth(), quote = true)
            }
        }
    }
}

/**
 * Label over value in a tinted rounded box; a null value shows an em dash, and quote switches the
 * value to the quote color in italics.
 */
@Composable
private fun BackgroundCell(label: String, value: String?, modifier: Modifier = Modifier, quote: Boolean = false) {
    // clip comes before background so the fill follows the rounded corners, and padding comes
    // after so the padded area is tinted too.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(color = WellPalette.subtleSurface)
            .padding(12.dp),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(bottom = 4.dp),
            color = WellPalette.labelText,
            style = WellTypography.fieldLabel,
        )
        Text(
            text = value ?: "—",
            color = if (quote) WellPalette.quoteText else WellPalette.textPrimary,
            fontStyle = if (quote) FontStyle.Italic else FontStyle.Normal,
            style = WellTypography.fieldValue,
        )
    }
}

/** 时间线: 圆点 + 竖线, 状态点色 (已完成绿实心 / 当前黄实心+光晕 / 未来空心). */
@Composable
fun WellTimelineCard(events: List<TimelineUi>, modifier: Modifier = Modifier) {
    if (events.isEmpty()) return
    WellCard(modifier) {
        WellCardTitle("历史进度记录")
        Column {
            // first and last let each row trim its own segment of the connecting line, so the line
            // starts and ends at the outer dots instead of running past them.
            events.forEachIndexed { index, event ->
                TimelineRow(event, first = index == 0, last = index == events.lastIndex)
            }
        }
    }
}

/**
 * IntrinsicSize.Min sets the row height from the text column, so the left column's fillMaxHeight
 * stretches the line through the row's bottom padding and joins it to the next row's line.
 */
@Composable
private fun TimelineRow(event: TimelineUi, first: Boolean, last: Boolean) {
    // 圆点列(24dp 宽)用 Box 叠放竖线、光晕与圆点.
    Row(
        modifier = Modifier.height(IntrinsicSize.Min),
    ) {
        // Box children stack in declaration order: line, then halo, then dot, so the dot is drawn
        // on top.
        Box(Modifier.width(24.dp).fillMaxHeight()) {
            // 竖线
            Box(
                Modifier
                    .padding(
                        start = 8.dp,
                        top = if (first) 4.dp else 0.dp,
                        bottom = if (last) 4.dp else 0.dp,
                    )
                    .width(2.dp)
                    .fillMaxHeight()
                    .background(WellPalette.timelineLine),
            )
            // 当前状态点的光晕
            if (event.status == TimelineStatus.CURRENT) {
                // The 1dp offset plus half of 18dp puts the halo's center at 10dp by 10dp, the
                // same point as the dot (4dp offset plus half of 12dp), so the glow extends 3dp
                // past the dot's edge.
                Box(
                    Modifier
                        .padding(start = 1.dp, top = 1.dp)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(WellPalette.yellow.copy(alpha = 0.3f)),
                )
            }
            TimelineDot(event.status)
        }
        // The 14dp bottom padding on every row except the last is what spaces the events apart,
        // and the line is stretched across it by the intrinsic row height.
        Column(
            modifier = Modifier.padding(start = 12.dp, bottom = if (last) 0.dp else 14.dp),
        ) {
            Text(event.date, color = WellPalette.timelineDate, style = WellTypography.timelineDate)
            Text(
                event.event,
                modifier = Modifier.padding(top = 2.dp),
                color = WellPalette.timelineEvent,
                style = WellTypography.timelineEvent,
            )
        }
    }
}

/**
 * A 3dp border on a 12dp circle leaves a 6dp center. Planned events fill that center with white,
 * giving a hollow ring, while the others fill it with the border color and look solid.
 */
@Composable
private fun TimelineDot(status: TimelineStatus) {
    // The when is exhaustive over TimelineStatus, so adding a status forces a color choice here.
    val color = when (status) {
        TimelineStatus.DONE -> WellPalette.green
        TimelineStatus.CURRENT -> WellPalette.yellow
        TimelineStatus.PLANNED -> WellPalette.timelineDotIdle
    }
    val isPlanned = status == TimelineStatus.PLANNED
    Box(
        modifier = Modifier
            .padding(start = 4.dp, top = 4.dp)
            .size(12.dp)
            .clip(CircleShape)
            .background(if (isPlanned) Color.White else color)
            .border(3.dp, color, CircleShape),
    )
}

/** 里程碑卡片: 顶部 3dp 状态色条 + 1dp 边线, compact 时 2 列, 否则 4 列. */
@Composable
fun WellMilestonesCard(
    milestones: List<MilestoneUi>,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    if (milestones.isEmpty()) return
    WellCard(modifier) {
        val columns = if (compact) 2 else 4
        WellCardTitle("里程碑")
        Column(verticalArrangement = Arrangement.spacedBy(MilestoneGap)) {
            // chunked never yields an empty row. For example, 5 milestones with 4 columns give
            // rows of 4 and 1.
            milestones.chunked(columns).forEach { rowItems ->
                Row(horizontalArrangement = Arrangement.spacedBy(MilestoneGap)) {
                    rowItems.forEach { milestone -> MilestoneCard(milestone, Modifier.weight(1f)) }
                    // Each missing slot gets a weight-1 Spacer. In the 5-item example, three
                    // Spacers keep the lone card at a quarter width instead of stretching across
                    // the row.
                    repeat(columns - rowItems.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

@Composable
private fun MilestoneCard(milestone: MilestoneUi, modifier: Modifier) {
    // Status picks both the top bar color and the card fill. Pending uses the plain card
    // background, so only its idle top bar and border set it apart.
    val topColor = when (milestone.status) {
        MilestoneStatus.DONE -> WellPalette.green
        MilestoneStatus.ACTIVE -> WellPalette.yellow
        MilestoneStatus.PENDING -> WellPalette.milestoneTopIdle
    }
    val cardBg = when (milestone.status) {
        MilestoneStatus.DONE -> WellPalette.milestoneDoneSurface
        MilestoneStatus.ACTIVE -> WellPalette.milestoneActiveSurface
        MilestoneStatus.PENDING -> WellPalette.cardBackground
    }
    // Modifier order matters: the background paints first, then the drawBehind lines over it, then
    // the content. Padding comes last, so the lines use the full card size rather than the padded
    // inner area.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(cardBg)
            .drawBehind {
                val stroke = 1.dp.toPx()
                val topBar = 3.dp.toPx()
                val borderColor = WellPalette.milestoneBorder
                // A 3dp stroke centered at y = 1.5dp fills the band from 0 to 3dp. The side lines
                // start at y = topBar, so the bar stands in for a top border and the two never
                // overlap.
                drawLine(topColor, Offset(0f, topBar / 2), Offset(size.width, topBar / 2), topBar)
                // Each 1dp border line is inset by half its stroke so the whole width falls inside
                // the clipped bounds.
                drawLine(borderColor, Offset(stroke / 2, topBar), Offset(stroke / 2, size.height - stroke / 2), stroke)
                drawLine(borderColor, Offset(size.width - stroke / 2, topBar), Offset(size.width - stroke / 2, size.height - stroke / 2), stroke)
                drawLine(borderColor, Offset(stroke / 2, size.height - stroke / 2), Offset(size.width - stroke / 2, size.height - stroke / 2), stroke)
            }
            .padding(12.dp),
    ) {
        Text(
            milestone.name,
            modifier = Modifier.padding(bottom = 4.dp),
            color = WellPalette.textPrimary,
            style = WellTypography.milestoneName,
        )
        MilestoneStatusTag(milestone.status, Modifier.padding(bottom = 6.dp))
        // Period and completion standard are optional; when either is null its row and spacing are
        // skipped entirely.
        milestone.period?.let { period ->
            Text(
                period,
                modifier = Modifier.padding(bottom = 6.dp),
                color = WellPalette.milestoneMuted,
                style = WellTypography.milestonePeriod,
            )
        }
        milestone.standard?.let { standard ->
            LabeledParagraph(
                "完成标准：", standard,
                Modifier.padding(bottom = 6.dp), WellPalette.strongText,
            )
        }
        // 任务列表: 条目间虚线分隔
        milestone.tasks.forEachIndexed { index, task ->
            if (index > 0) DashedDivider()
            Text(
                task,
                modifier = Modifier.padding(vertical = 2.dp),
                color = WellPalette.taskText,
                style = WellTypography.milestoneTask,
            )
        }
    }
}

/** 虚线分隔线(1dp 高, 3/3 虚实). */
@Composable
private fun DashedDivider(modifier: Modifier = Modifier) {
    // The dash intervals are raw pixels rather than dp, so the dash length does not scale with
    // screen density.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(1.dp)
            .drawBehind {
                drawLine(
                    color = WellPalette.dashedSeparator,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = size.height,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f), 0f),
                )
            },
    )
}

/** 当前聚焦方向: 每项一行, 项间柔化分隔线, tag 胶囊 + 加粗 text + 描述文本. */
@Composable
fun WellFocusCard(focuses: List<FocusUi>, modifier: Modifier = Modifier) {
    if (focuses.isEmpty()) return
    WellCard(modifier) {
        WellCardTitle("当前聚焦方向")
        // A SoftDivider goes before every item but the first, so there are dividers only between
        // items.
        focuses.forEachIndexed { index, focus ->
            if (index > 0) SoftDivider()
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The chip appears only when tag is non-null. tagKind is passed through unchanged
                // and picks its look inside FocusTagChip.
                focus.tag?.let { tag ->
                    FocusTagChip(focus.tagKind, tag, Modifier.padding(top = 1.dp))
                }
                // Text and description share the focusText style. Only this call overrides the
                // weight to bold, which keeps the title visually distinct from the description.
                Text(
                    focus.text,
                    color = WellPalette.textPrimary,
                    style = WellTypography.focusText,
                    fontWeight = FontWeight.Bold,
                )
                // The em dash prefix is added here, so desc itself should hold plain text.
                focus.desc?.let { desc ->
                    Text("— $desc", color = WellPalette.textPrimary, style = WellTypography.focusText)
                }
            }
        }
    }
}

/** 柔化分隔线(1dp 实线). */
@Composable
private fun SoftDivider(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(WellPalette.dividerSoft),
    )
}

/** 冻结项目: compact 时单列, 否则两列. */
@Composable
fun WellFrozenCard(frozen: List<String>, compact: Boolean, modifier: Modifier = Modifier) {
    if (frozen.isEmpty()) return
    WellCard(modifier) {
        // One column in compact mode stacks chips full-width. Two columns puts them side by side
        // with FrozenGap between.
        val columns = if (compact) 1 else 2
        WellCardTitle("冻结项目")
        Column(verticalArrangement = Arrangement.spacedBy(FrozenGap)) {
            // With 3 items and 2 columns this yields rows [a, b] and [c].
            frozen.chunked(columns).forEach { rowItems ->
                Row(horizontalArrangement = Arrangement.spacedBy(FrozenGap)) {
                    rowItems.forEach { frozenItem ->
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(6.dp))
                                .background(WellPalette.subtleSurface)
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The 4dp bullet reuses the idle timeline dot color, so frozen items
                            // read as inactive.
                            Box(
                                Modifier.size(4.dp)
                                    .clip(CircleShape)
                                    .background(WellPalette.timelineDotIdle),
                            )
                            Text(
                                frozenItem,
                                color = WellPalette.labelText,
                                style = WellTypography.frozenItem,
                            )
                        }
                    }
                    // For the [c] row a single Spacer takes the empty slot, keeping the chip at
                    // half width to match the chips above it.
                    repeat(columns - rowItems.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
