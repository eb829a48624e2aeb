/*
 * Holds the app's fixed set of Compose text styles as read-only properties of one singleton, built
 * once when the object is first used and then shared by every caller. Screens pick a style by role
 * and pass it to text composables. Sizes are in sp, while letter spacing and line height are in
 * em, so both scale with the font size: a 12sp style with 1.5em line height lays out on 18sp
 * lines. Serif is set only on the headings, card titles, the quote and the metric value. The other
 * styles leave the family unset, so it comes from whatever style they are merged with.
 */
package com.callerix.gravitywell.core.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * 引力井 - 排版系统
 *
 * 数值类使用衬线 + tnum（等宽数字）。
 */
object WellTypography {

    // ─── 大标题 ───────────────────────────────────────
    val display = TextStyle(
        fontSize = 30.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.01.em,
        lineHeight = 1.3.em,
        fontFamily = FontFamily.Serif
    )

    /** 板块大标题 */
    val boardTitle = TextStyle(
        fontSize = 23.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.02.em,
        lineHeight = 1.35.em,
        fontFamily = FontFamily.Serif
    )

    /** 阶段名 */
    val phaseName = TextStyle(
        fontSize = 19.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 1.4.em,
        fontFamily = FontFamily.Serif
    )

    /**
     * At 12sp, 0.04em spacing adds about 0.48sp between letters, and the line height works out to
     * 18sp.
     */
    val headerMeta = TextStyle(fontSize = 12.sp, letterSpacing = 0.04.em, lineHeight = 1.5.em)

    // ─── 卡片 ───────────────────────────────────────────────
    val cardTitle = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 1.4.em,
        fontFamily = FontFamily.Serif
    )
    /**
     * The line height is 12 × 1.55 = 18.6sp, a little looser than headerMeta at the same size.
     */
    val cardSub = TextStyle(fontSize = 12.sp, lineHeight = 1.55.em)

    // ─── 字段 ─────────────────────────
    val fieldLabel = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.08.em,
        lineHeight = 1.4.em
    )
    /**
     * The 1.65em line height gives 23.1sp lines at 14sp, leaving room for field values that wrap.
     */
    val fieldValue = TextStyle(fontSize = 14.sp, lineHeight = 1.65.em)

    // ─── 数值 / 指标（衬线 + tnum） ────────────────
    val metricLabel = TextStyle(fontSize = 11.sp, letterSpacing = 0.06.em, lineHeight = 1.4.em)
    /**
     * "tnum" turns on the OpenType tabular-figures feature, so every digit takes the same width
     * and changing numbers do not shift sideways. At 28sp, the 1.2em line height gives 33.6sp.
     */
    val metricValue = TextStyle(
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Serif,
        fontFeatureSettings = "tnum",
        lineHeight = 1.2.em
    )

    // ─── 时间轴 ─────────────────────────────────────────────
    val timelineDate = TextStyle(fontSize = 12.sp, lineHeight = 1.4.em)
    /**
     * This style holds the same values as frozenItem: 14sp with 21.7sp lines.
     */
    val timelineEvent = TextStyle(fontSize = 14.sp, lineHeight = 1.55.em)

    // ─── 里程碑 ──────────────────────────────────────────
    val milestoneName = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 1.4.em)
    val milestoneStatus = TextStyle(fontSize = 12.sp, lineHeight = 1.4.em)
    /**
     * The line height is 11 × 1.3 = 14.3sp, the tightest among the 11sp styles.
     */
    val milestoneTag = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, lineHeight = 1.3.em)
    /**
     * This style is the same size as milestoneTag but keeps normal weight and a 1.4em line height,
     * about 15.4sp.
     */
    val milestonePeriod = TextStyle(fontSize = 11.sp, lineHeight = 1.4.em)
    /**
     * milestoneStandard and milestoneTask are also equal but independent of each other.
     */
    val milestoneStandard = TextStyle(fontSize = 12.sp, lineHeight = 1.5.em)
    val milestoneTask = TextStyle(fontSize = 12.sp, lineHeight = 1.5.em)

    // ─── 高光焦点 / 冻结记录项 ────────────────────────────────
    val focusText = TextStyle(fontSize = 15.sp, lineHeight = 1.7.em)
    /**
     * focusTag matches milestoneTag. If tags should look alike, the two must be kept in step by
     * hand.
     */
    val focusTag = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, lineHeight = 1.3.em)
    val frozenItem = TextStyle(fontSize = 14.sp, lineHeight = 1.55.em)
    /**
     * The wide 0.06em spacing, about 0.72sp at 12sp, combined with SemiBold sets these small
     * headings apart from 12sp body text.
     */
    val subSectionTitle = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.06.em,
        lineHeight = 1.4.em
    )

    // ─── 风险（名称 14sp/SemiBold；细节/预防 13sp） ─
    val riskName = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 1.45.em)
    /**
     * riskDetail and riskPrevention hold equal values but are separate objects, so editing one
     * leaves the other unchanged.
     */
    val riskDetail = TextStyle(fontSize = 13.sp, lineHeight = 1.6.em)
    val riskPrevention = TextStyle(fontSize = 13.sp, lineHeight = 1.6.em)

    // ─── 规则 ───────────────────────────────────────────────
    val ruleItem = TextStyle(fontSize = 14.sp, lineHeight = 1.5.em)
    /**
     * The line height is 11 × 1.4 = 15.4sp, the same as metricLabel and lastUpdated apart from
     * their letter spacing.
     */
    val ruleFreq = TextStyle(fontSize = 11.sp, lineHeight = 1.4.em)

    // ─── 哨兵 ───────────────────────────────────────────────
    val sentryText = TextStyle(fontSize = 15.sp, lineHeight = 1.75.em)
    /**
     * sentryTitle shares sentryText's 15sp size and differs only in weight and a tighter 1.5em
     * line.
     */
    val sentryTitle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 1.5.em)

    // ─── 委员会 ─────────────────────────────────────────────
    val committeeText = TextStyle(fontSize = 15.sp, lineHeight = 1.7.em)

    // ─── 底部 ───────────────────────────────────────────────
    val lastUpdated = TextStyle(fontSize = 11.sp, letterSpacing = 0.04.em, lineHeight = 1.4.em)

    // ─── 通用 ───────────────────────────────────────────────
    val button = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.04.em, lineHeight = 1.4.em)

    /** 引用 / 金句 — 衬线 + 更宽行距 */
    val quote = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 1.7.em,
        fontFamily = FontFamily.Serif
    )
}
