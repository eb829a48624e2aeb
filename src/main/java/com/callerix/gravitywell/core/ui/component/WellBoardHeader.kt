/*
 * Renders the well board's gradient header and its time-metrics card from a WellBoardUiState, plus
 * the animated progress bar the card uses. All figures arrive precomputed on the state. Week text
 * comes from formatWeeks, and colours and fills from remainingColor and progressBrush, so this
 * file only arranges and styles them. WellTimeMetricsCard picks a row or column layout from its
 * compact flag, then always adds the progress bar and, when present, a deadline line. The only
 * state kept here is the progress bar's animated fill.
 */
package com.callerix.gravitywell.core.ui.component

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.callerix.gravitywell.core.ui.theme.WellPalette
import com.callerix.gravitywell.core.ui.theme.WellTypography
import com.callerix.gravitywell.feature.well.WellBoardUiState

/** 执行看板顶栏：导航渐变头。 */
@Composable
fun WellBoardHeader(state: WellBoardUiState, modifier: Modifier = Modifier) {
    // Clip comes before background so the gradient is cut to WellCardShape's corners. Padding
    // comes after it so the gradient also covers the padded area.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(WellCardShape)
                .background(
                    Brush.linearGradient(
                        listOf(WellPalette.headerGradientStart, WellPalette.headerGradientEnd)
                    )
                )
                .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "执行之井 · 阶段导航",
            color = WellPalette.headerMeta,
            style = WellTypography.fieldLabel,
        )
        Text(
            text = state.phaseName,
            modifier = Modifier.padding(top = 8.dp),
            color = WellPalette.onNavy,
            style = WellTypography.boardTitle,
        )
        // A null baseline prints an em dash instead, so the line keeps its label and height rather
        // than disappearing.
        Text(
            text = "数据基准：${state.baseline ?: "—"}",
            modifier = Modifier.padding(top = 10.dp),
            color = WellPalette.headerMeta,
            style = WellTypography.headerMeta,
        )
        // 金色短划线装饰
        Box(
            modifier =
                Modifier
                    .padding(top = 16.dp)
                    .width(36.dp)
                    .height(2.dp)
                    .background(WellPalette.gold, RoundedCornerShape(1.dp))
        )
    }
}

/** 展示式时间看板：3 列时间块 + 进度条。紧凑布局下改为单列。 */
@Composable
fun WellTimeMetricsCard(state: WellBoardUiState, compact: Boolean, modifier: Modifier = Modifier) {
    WellCard(modifier = modifier) {
        // In the row, each cell takes weight 1f so the three split the width equally. In the
        // compact column, each cell fills the width and the cells stack with 12dp gaps.
        if (compact) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                TimeMetric(
                    "总时间窗口",
                    formatWeeks(state.totalWeeks),
                    color = null,
                    modifier = Modifier.fillMaxWidth(),
                )
                TimeMetric(
                    "已投入",
                    formatWeeks(state.spentWeeks),
                    color = null,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Only the remaining-time cell gets a level-based colour. The other two pass null,
                // which TimeMetric turns into textPrimary.
                TimeMetric(
                    "剩余时间",
                    formatWeeks(state.remainingWeeks),
                    color = remainingColor(state.remainingLevel),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TimeMetric(
                    "总时间窗口",
                    formatWeeks(state.totalWeeks),
                    color = null,
                    modifier = Modifier.weight(1f),
                )
                TimeMetric("已投入", formatWeeks(state.spentWeeks), color = null, modifier = Modifier.weight(1f))
                TimeMetric(
                    "剩余时间",
                    formatWeeks(state.remainingWeeks),
                    color = remainingColor(state.remainingLevel),
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // ProgressBar clamps the fraction, so a state value of 1.3 shows a full bar and -0.2 an
        // empty one.
        ProgressBar(
            fraction = state.progressFraction,
            fill = progressBrush(state.progressLevel),
            modifier = Modifier.padding(top = 16.dp),
        )
        // The deadline sub-line is composed only when deadlineLine is non-null. Otherwise the card
        // ends at the progress bar.
        state.deadlineLine?.let { WellCardSub(it, modifier = Modifier.padding(top = 16.dp)) }
    }
}

/**
 * Draws a label above a value on a rounded subtle surface. The value is built as one annotated
 * string: the number is bold 22sp in the given colour, or textPrimary when the colour is null,
 * followed by a space and a smaller 13sp unit suffix in the label colour. The number and unit
 * therefore lay out as a single text.
 */
@Composable
private fun TimeMetric(
    label: String,
    value: String,
    color: Color?,
    modifier: Modifier,
) {
    Column(
        modifier =
            modifier
                .clip(RoundedCornerShape(8.dp))
                .background(WellPalette.subtleSurface)
                .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(bottom = 4.dp),
            color = WellPalette.labelText,
            style = WellTypography.metricLabel,
        )
        Text(
            text =
                buildAnnotatedString {
                    withStyle(
                        SpanStyle(
                            color = color ?: WellPalette.textPrimary,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    ) {
                        append(value)
                    }
                    append(" ")
                    withStyle(SpanStyle(color = WellPalette.labelText, fontSize = 13.sp)) {
                        append("周")
                    }
                },
        )
    }
}

/** 进度条：高 8dp，填充宽度随进度动画变化。*/
@Composable
fun ProgressBar(fraction: Float, fill: Brush, modifier: Modifier = Modifier) {
    // The target is clamped to 0..1 before animating. On first composition the value starts at
    // that target without animating. Later changes tween from the current value over 500 ms, so
    // going from 0.2 to 0.8 slides the fill rather than jumping.
    val animated by animateFloatAsState(
        targetValue = fraction.coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = 500),
        label = "progressFill",
    )
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(WellPalette.progressTrack)
    ) {
        // The fill's width is the animated fraction of the track width, so 0.5 fills half of it.
        // The track's clip also rounds the fill's ends, because the child draws inside the clipped
        // parent.
        Box(
            modifier =
                Modifier.fillMaxWidth(animated)
                    .fillMaxHeight()
                    .background(fill)
        )
    }
}
