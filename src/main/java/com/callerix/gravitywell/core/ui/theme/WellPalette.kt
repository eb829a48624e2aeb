/*
 * Holds every named Color for the app in one object, so screens and components share a single
 * source of fixed colors. WellTheme maps some entries onto Material 3 color roles, and the rest
 * are read directly by name. Many entries repeat another entry's value but are separate vals, so
 * editing one never changes the others.
 */
package com.callerix.gravitywell.core.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 全局调色板，供 M3 colorScheme 与各组件样式复用。
 */
object WellPalette {
    /** 全局页面底色：比卡片更深的纸色。 */
    val pageBackground = Color(0xFFF4F1EA)
    val paperDeep = Color(0xFFEDE9E0)

    /** 主正文色：偏墨黑蓝。 */
    val textPrimary = Color(0xFF14181F)
    val cardSubText = Color(0xFF646C76)

    /** 三级文字色。 */
    val textTertiary = Color(0xFF6B717A)
    /**
     * headerGradientEnd has the same value as navy, so the header gradient ends on the primary
     * color; changing navy leaves it where it is.
     */
    val headerGradientStart = Color(0xFF13273F)
    val headerGradientEnd = Color(0xFF1E3A5F)
    val headerMeta = Color(0xFFA9B8C8)

    /** 深蓝底上的文字色。 */
    val onNavy = Color(0xFFF7F5F0)

    /** 卡片底色。 */
    val cardBackground = Color.White
    /**
     * WellTheme uses this as surfaceVariant, and labelText as onSurfaceVariant.
     */
    val subtleSurface = Color(0xFFF0ECE4)

    /** 细分割线色。 */
    val hairline = Color(0xFFE3DED3)

    /** 较深的描边色。 */
    val hairlineStrong = Color(0xFFCFC9BC)
    val dividerSoft = Color(0xFFECE7DD)
    val labelText = Color(0xFF4B5563)

    /** 主强调色（深蓝）。 */
    val navy = Color(0xFF1E3A5F)

    /** 主强调色的浅底。 */
    val navySoft = Color(0xFFE4EAF2)
    /**
     * gold and yellow share one value, so the secondary color and the warning status look the same
     * until one is edited.
     */
    val gold = Color(0xFFB45309)
    val goldSoft = Color(0xFFF7E9D8)
    /**
     * Same value as navy and tagCommitteeText.
     */
    val quoteText = Color(0xFF1E3A5F)

    /** 状态：成功色。 */
    val green = Color(0xFF2F6B4F)

    /** 状态：警戒色。 */
    val yellow = Color(0xFFB45309)
    /**
     * red becomes the Material error color; riskName, not red, is onErrorContainer.
     */
    val red = Color(0xFFA63A2E)
    val greenSoft = Color(0xFFE9F1EA)
    val yellowSoft = Color(0xFFF8EEDD)
    val redSoft = Color(0xFFF8E7E4)

    /** 进度条底色。 */
    val progressTrack = Color(0xFFE3DED3)
    /**
     * Same value as hairline, progressTrack and milestoneBorder.
     */
    val timelineLine = Color(0xFFE3DED3)

    /** 时间线未激活的圆点色。 */
    val timelineDotIdle = Color(0xFFC9C2B4)

    /** 时间线日期文字色。 */
    val timelineDate = Color(0xFF6B717A)
    val timelineEvent = Color(0xFF2A3038)
    val milestoneBorder = Color(0xFFE3DED3)
    val milestoneTopIdle = Color(0xFFC9C2B4)
    val milestoneDoneSurface = Color(0xFFE9F1EA)
    val milestoneActiveSurface = Color(0xFFF8EEDD)
    val milestoneMuted = Color(0xFF6B717A)
    val strongText = Color(0xFF2A3038)

    /** 任务文字色。 */
    val taskText = Color(0xFF4B5563)
    val dashedSeparator = Color(0xFFECE7DD)
    val tagCommitteeBackground = Color(0xFFE4EAF2)
    val tagCommitteeText = Color(0xFF1E3A5F)
    val tagRadarBackground = Color(0xFFF7E9D8)
    val tagRadarText = Color(0xFF8A4B12)
    val tagRuleBackground = Color(0xFFEFEAD9)
    val tagRuleText = Color(0xFF6B5A1E)

    /** 风险条底色。 */
    val riskSurface = Color(0xFFF8E7E4)
    val riskName = Color(0xFF7E2A20)
    val riskDetail = Color(0xFF8F3A2F)
    val riskPreventionText = Color(0xFF2F6B4F)
    val riskPreventionSurface = Color(0xFFE9F1EA)

    /** 哨兵提醒条底色。 */
    val sentrySurface = Color(0xFFF8E7E4)
    val sentryText = Color(0xFF7E2A20)

    /** 委员会各成员的标识色。 */
    val committeeJobs = Color(0xFF1E3A5F)
    val committeeMunger = Color(0xFF8A4B12)
}
