/*
 * Shared Compose building blocks for the board: a rounded, bordered card container, its title and
 * subtitle texts, tag chips for focus kinds and milestone statuses, a paragraph with a bold
 * lead-in label, and mappings from level enums to colors and brushes. Every color and text style
 * comes from WellPalette and WellTypography, and none of these composables keep state. Each one
 * takes a caller modifier that is applied first, outside its own clip, background and padding. The
 * two chips work the same way: an exhaustive when picks a background and text color for the enum,
 * then a single-line Text is drawn inside a small rounded fill.
 */
package com.callerix.gravitywell.core.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.callerix.gravitywell.core.domain.well.FocusTagKind
import com.callerix.gravitywell.core.domain.well.MilestoneStatus
import com.callerix.gravitywell.core.domain.well.ProgressLevel
import com.callerix.gravitywell.core.domain.well.RemainingLevel
import com.callerix.gravitywell.core.domain.well.WellFormat
import com.callerix.gravitywell.core.ui.theme.WellPalette
import com.callerix.gravitywell.core.ui.theme.WellTypography

/**
 * Gravity Well Board — 看板亮色基础原语。
 *
 * 颜色 / 字号 / 字重取自 [WellPalette] / [WellTypography]。本文件只放「跨区块复用」的小件：
 *
 * - [WellCard]                    卡片容器（卡片底色 + 1dp hairline 描边，圆角 16）
 * - [WellCardTitle]               卡内标题：金色短竖条（12×2）+ 标题文字
 * - [WellCardSub]                 卡内副标题
 * - [FocusTagChip]                聚焦标签胶囊（COMMITTEE / RADAR / RULE·MANUAL 三色）
 * - [MilestoneStatusTag]          里程碑状态 Tag（DONE 绿 / ACTIVE 黄 / PENDING 透明底）
 * - [LabeledParagraph]            粗体标签 + 正文段落
 * - [remainingColor] / [progressBrush] / [formatWeeks]  剩余分级色 / 进度条三挡渐变 / 周数格式化
 */

/** 白卡外壳圆角 */
val WellCardShape: Shape = RoundedCornerShape(16.dp)

/**
 * 白卡容器：看板各分区的外壳。
 * 不加 [Modifier.clickable]——卡只是展示容器，需要点击的由调用方自行挂 clickable。
 */
@Composable
fun WellCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(20.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Order matters here: clip comes before background so the fill follows the 16dp corners, and
    // border comes after background so the hairline sits on top of the fill. Padding comes last,
    // so content is inset by contentPadding (20dp on every side by default) while the fill and
    // border still cover the whole card.
    Column(
        modifier = modifier
            // 按卡片圆角裁剪，填充卡片底色，再描 1dp 发丝线 hairline
            .clip(WellCardShape)
            .background(WellPalette.cardBackground)
            .border(1.dp, WellPalette.hairline, WellCardShape)
            .padding(contentPadding),
        content = content,
    )
}

/**
 * 卡内标题：紧邻金色短竖条（12×2 圆角金）+ 标题文字。
 */
@Composable
fun WellCardTitle(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The 12dp bottom padding sits inside the caller's modifier and sets the gap between the title
    // and whatever the card shows below it.
    Row(
        modifier = modifier.padding(bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 金色短竖条
        Box(
            modifier = Modifier
                .width(12.dp)
                .height(2.dp)
                .background(WellPalette.gold, RoundedCornerShape(1.dp)),
        )
        // 8dp gap between the gold bar and the title text, which is centered on the bar
        // vertically.
        Spacer(Modifier.width(8.dp))
        Text(text = text, style = WellTypography.cardTitle, color = WellPalette.textPrimary)
    }
}

/** 卡内副标题 */
@Composable
fun WellCardSub(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(text = text, style = WellTypography.cardSub, color = WellPalette.cardSubText, modifier = modifier)
}

/**
 * 聚焦标签胶囊。
 * 三色：COMMITTEE / RADAR / RULE 与 MANUAL 共用一组。
 *
 * @param kind 决定底色/字色，不依赖 label 文案
 * @param label 胶囊文案（单行显示）
 */
@Composable
fun FocusTagChip(
    kind: FocusTagKind,
    label: String,
    modifier: Modifier = Modifier,
) {
    // The when has no else branch, so adding a FocusTagKind value will not compile until it gets a
    // color pair here. The pair is destructured into fill and text color.
    val (background, foreground) = when (kind) {
        FocusTagKind.COMMITTEE -> WellPalette.tagCommitteeBackground to WellPalette.tagCommitteeText
        // RULE / MANUAL 共用同一组颜色
        FocusTagKind.RULE, FocusTagKind.MANUAL -> WellPalette.tagRuleBackground to WellPalette.tagRuleText
        FocusTagKind.RADAR -> WellPalette.tagRadarBackground to WellPalette.tagRadarText
    }
    // The 4dp rounded fill covers the text plus 8dp of horizontal and 2dp of vertical padding.
    // maxLines = 1 keeps a long label from wrapping into a taller chip.
    Text(
        text = label,
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(background)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        style = WellTypography.focusTag,
        color = foreground,
        maxLines = 1,
    )
}

/**
 * 里程碑状态 Tag：DONE 实心绿白字 / ACTIVE 实心黄白字 / PENDING 透明底 LabelText 色字。
 */
@Composable
fun MilestoneStatusTag(
    status: MilestoneStatus,
    modifier: Modifier = Modifier,
) {
    // These vals are declared without a value. Kotlin's definite-assignment check makes every
    // status branch below set both of them before Text reads them.
    val background: Color
    val foreground: Color
    when (status) {
        MilestoneStatus.DONE -> { background = WellPalette.green; foreground = Color.White }
        MilestoneStatus.ACTIVE -> { background = WellPalette.yellow; foreground = Color.White }
        // With a transparent background only the label-colored text shows, but the padding still
        // gives PENDING the same footprint as a filled tag.
        MilestoneStatus.PENDING -> { background = Color.Transparent; foreground = WellPalette.labelText }
    }
    // The text is status.label from the enum itself. The 3dp corners and 6dp/1dp padding make this
    // tag smaller than FocusTagChip.
    Text(
        text = status.label,
        modifier = modifier
            .clip(RoundedCornerShape(3.dp))
            .background(background)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        style = WellTypography.milestoneTag,
        color = foreground,
        maxLines = 1,
    )
}

/**
 * Label 段：粗体标签（labelColor）+ 正文（LabelText 色）。
 *
 * @param label 粗标题（含 emoji，如「📌 重点」「⚠️ 最大风险」）
 * @param body 正文段落
 * @param labelColor 标题色，默认 [WellPalette.timelineEvent]
 */
@Composable
fun LabeledParagraph(
    label: String,
    body: String,
    modifier: Modifier = Modifier,
    labelColor: Color = WellPalette.timelineEvent,
) {
    // Only the label gets a span. The body is appended without style, so it takes the Text color
    // labelText.
    val text = buildAnnotatedString {
        withStyle(SpanStyle(color = labelColor, fontWeight = FontWeight.Bold)) { append(label) }
        // Nothing is inserted between the two parts. For example, label "📌 重点" followed by body
        // "按时交付" renders as "📌 重点按时交付" unless the label already ends with a separator.
        append(body)
    }
    // milestoneStandard sets size and weight for the whole string. The span above only overrides
    // color and weight for the label.
    Text(
        text = text,
        style = WellTypography.milestoneStandard,
        color = WellPalette.labelText,
        modifier = modifier,
    )
}

// ---- 语义色映射（集中此处） ----

/** 剩余分级色：红 / 黄 / 绿 */
fun remainingColor(level: RemainingLevel): Color = when (level) {
    RemainingLevel.RED -> WellPalette.red
    RemainingLevel.YELLOW -> WellPalette.yellow
    RemainingLevel.GREEN -> WellPalette.green
}

/**
 * 进度条三挡横向渐变：NORMAL→[绿,黄] WARNING→[黄,红] DANGER→[红,红]。
 */
fun progressBrush(level: ProgressLevel): Brush = when (level) {
    // horizontalGradient with default start and end positions spans the drawn width from left to
    // right: green at the left edge, yellow at the right.
    ProgressLevel.NORMAL -> Brush.horizontalGradient(listOf(WellPalette.green, WellPalette.yellow))
    ProgressLevel.WARNING -> Brush.horizontalGradient(listOf(WellPalette.yellow, WellPalette.red))
    // Both stops are the same red, so DANGER fills as solid red but is still a Brush like the
    // other two levels.
    ProgressLevel.DANGER -> Brush.horizontalGradient(listOf(WellPalette.red, WellPalette.red))
}

/** 周数格式化，交给 [WellFormat.weeks] */
fun formatWeeks(value: Double): String = WellFormat.weeks(value)
