/*
 * Draws the risk-and-rules card, the sentry banner, the committee card and the last-updated footer
 * as stateless Compose UI built only from parameters, WellPalette and WellTypography. Each public
 * composable decides first whether to draw anything at all (both lists empty, blank text) or which
 * branch to show (null committee), then hands each row to a private item composable. The shapes at
 * the top are shared. Risk items and the sentry banner round only their end corners, so the red
 * start stripe sits flush against a square edge.
 */
package com.callerix.gravitywell.core.ui.component

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.callerix.gravitywell.core.ui.theme.WellPalette
import com.callerix.gravitywell.core.ui.theme.WellTypography
import com.callerix.gravitywell.feature.well.CommitteeUi
import com.callerix.gravitywell.feature.well.RiskUi
import com.callerix.gravitywell.feature.well.RuleUi

// 风险规则 / 哨兵 / 委员 / 页脚：风险点与哨兵横幅带左侧红边。

private val RiskShape = RoundedCornerShape(
    topEnd = 6.dp, bottomEnd = 6.dp, topStart = 0.dp, bottomStart = 0.dp,
)
/**
 * Same end-only rounding as RiskShape but with a larger radius, because the banner is a bigger
 * block.
 */
private val SentryShape = RoundedCornerShape(
    topEnd = 12.dp, bottomEnd = 12.dp, topStart = 0.dp, bottomStart = 0.dp,
)
private val RuleShape = RoundedCornerShape(6.dp)
private val PreventionShape = RoundedCornerShape(4.dp)

/**
 * 风险点 + 规则同卡：compact 时单列堆叠，否则双列等宽并排。两者皆空 → 整卡隐藏。
 */
@Composable
fun WellRiskRulesCard(
    risks: List<RiskUi>,
    rules: List<RuleUi>,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    // Returning before WellCard means nothing is emitted, not even the card frame or title. If
    // only one list is empty, that column still shows its subtitle with no items under it.
    if (risks.isEmpty() && rules.isEmpty()) return
    WellCard(modifier) {
        WellCardTitle("风险与规则")
        if (compact) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                RiskColumn(risks)
                RuleColumn(rules)
            }
        } else {
            // Each Box takes an equal share of the width left after the 12dp gap. In a 300dp row,
            // each column gets (300 − 12) / 2 = 144dp, however long its text is.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(Modifier.weight(1f)) { RiskColumn(risks) }
                Box(Modifier.weight(1f)) { RuleColumn(rules) }
            }
        }
    }
}

@Composable
private fun RiskColumn(risks: List<RiskUi>) {
    Column {
        SubSectionTitle("风险点与预防")
        // The bottom padding goes on every item, including the last, so each column ends with 8dp
        // of extra space.
        risks.forEach { RiskItem(it, Modifier.padding(bottom = 8.dp)) }
    }
}

@Composable
private fun RuleColumn(rules: List<RuleUi>) {
    Column {
        SubSectionTitle("活跃规则义务")
        rules.forEach { RuleItem(it, Modifier.padding(bottom = 6.dp)) }
    }
}

@Composable
private fun SubSectionTitle(text: String) {
    Text(
        text = text,
        style = WellTypography.subSectionTitle,
        color = WellPalette.labelText,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

/** 风险点列表项：浅红底 / 左 3dp 红色边 / 右侧圆角 6，内含名称 + 说明 + 预防药丸。 */
@Composable
private fun RiskItem(risk: RiskUi, modifier: Modifier = Modifier) {
    // IntrinsicSize.Min makes the row exactly as tall as its text column. That gives the stripe's
    // fillMaxHeight a finite height to match. Without it the stripe would try to fill the whole
    // incoming height constraint. Clip comes before background so the surface colour follows
    // RiskShape.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RiskShape)
            .background(WellPalette.riskSurface),
    ) {
        Box(
            Modifier
                .width(3.dp)
                .fillMaxHeight()
                .background(WellPalette.red),
        )
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Text(
                risk.name,
                style = WellTypography.riskName,
                color = WellPalette.riskName,
                modifier = Modifier.padding(bottom = 2.dp),
            )
            // The detail and prevention lines are optional. A risk with only a name renders as the
            // name plus the stripe.
            risk.detail?.let {
                Text(
                    it,
                    style = WellTypography.riskDetail,
                    color = WellPalette.riskDetail,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            }
            // Clip, background and then padding, in that order, make a rounded pill whose coloured
            // area extends 8dp/4dp past the text.
            risk.prevention?.let { prevention ->
                Text(
                    text = "预防：$prevention",
                    style = WellTypography.riskPrevention,
                    color = WellPalette.riskPreventionText,
                    modifier = Modifier
                        .clip(PreventionShape)
                        .background(WellPalette.riskPreventionSurface)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
        }
    }
}

/** 活跃规则义务列表项：灰底 / 4dp 金点 / 名称 / 末尾单行频率。 */
@Composable
private fun RuleItem(rule: RuleUi, modifier: Modifier = Modifier) {
    // Padding is applied after the background, so it insets the content inside the grey surface
    // rather than adding margin outside it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RuleShape)
            .background(WellPalette.subtleSurface)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 4dp square clipped with a 2dp radius, which is half its side, so it draws as a circle.
        Box(
            Modifier
                .size(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(WellPalette.gold.copy(alpha = 0.7f)),
        )
        Text(rule.name, style = WellTypography.ruleItem, color = WellPalette.textPrimary)
        // The weighted Spacer takes all leftover width and pushes the frequency to the end of the
        // row. It is still present when freq is null.
        Spacer(Modifier.weight(1f))
        // maxLines = 1 keeps the frequency on one line. The name Text has no limit and can wrap.
        rule.freq?.let { Text(it, style = WellTypography.ruleFreq, color = WellPalette.cardSubText, maxLines = 1) }
    }
}

/**
 * 偏航哨兵横幅：左 4dp 红边 / 浅红底，标题「偏航哨兵」+ 警告文本；文本为空白时不显示。
 */
@Composable
fun WellSentryBanner(text: String, modifier: Modifier = Modifier) {
    // Whitespace-only text counts as blank, so the whole banner, title included, is skipped.
    if (text.isBlank()) return
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(SentryShape)
            .background(WellPalette.sentrySurface),
    ) {
        Box(
            Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(WellPalette.red),
        )
        // The padding here is larger than in RiskItem (18/14 vs 12/10dp), to match the bigger
        // banner.
        Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
            Text(
                text = "偏航哨兵",
                style = WellTypography.sentryTitle,
                color = WellPalette.sentryText,
                modifier = Modifier.padding(bottom = 4.dp),
            )
            Text(
                text = text,
                style = WellTypography.sentryText,
                color = WellPalette.sentryText,
            )
        }
    }
}

/**
 * 委员判断卡：未召开委员复核时显示说明，否则显示两位委员的发言行。
 */
@Composable
fun WellCommitteeCard(committee: CommitteeUi?, modifier: Modifier = Modifier) {
    WellCard(modifier) {
        WellCardTitle("委员判断")
        // When committee is null, the title and the explanatory subtitle are shown.
        // return@WellCard leaves only the card's content lambda, so the card itself is still
        // drawn.
        if (committee == null) {
            WellCardSub("本次未召开委员复核（§3.7 快速跳过）")
            return@WellCard
        }
        // Only this first line gets bottom padding, which gives 8dp between the two speaker lines
        // without trailing space after the second.
        SpeakerLine("乔布斯：", committee.jobs, WellPalette.committeeJobs, Modifier.padding(bottom = 8.dp))
        SpeakerLine("芒格：", committee.munger, WellPalette.committeeMunger)
    }
}

/** 说话人（粗体）+ 发言内容，整行使用给定颜色。 */
@Composable
private fun SpeakerLine(speaker: String, content: String, color: Color, modifier: Modifier = Modifier) {
    Text(
        text = buildAnnotatedString {
            // The bold SpanStyle covers only the speaker label. The colour passed to Text applies
            // to the whole string, label and content alike.
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(speaker) }
            append(content)
        },
        style = WellTypography.committeeText,
        color = color,
        modifier = modifier,
    )
}

/** 「上次更新：{updatedAt}」，居中，上下留白 16dp。 */
@Composable
fun WellLastUpdated(updatedAt: String, modifier: Modifier = Modifier) {
    // updatedAt is inserted as-is without formatting. fillMaxWidth is required for
    // TextAlign.Center to center the text across the full width.
    Text(
        text = "上次更新：$updatedAt",
        style = WellTypography.lastUpdated,
        color = WellPalette.milestoneMuted,
        textAlign = TextAlign.Center,
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
    )
}
