/*
 * Wraps MaterialTheme so that Material 3 components pick up the app's palette, corner shapes and
 * type styles. WellTheme builds a light color scheme from WellPalette. It pairs that scheme with
 * file-level Shapes and a Typography that maps Material slots onto WellTypography styles, then
 * passes content through unchanged.
 */
package com.callerix.gravitywell.core.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Corner radii rise from 8 dp for extraSmall to 28 dp for extraLarge. Components that read
 * MaterialTheme.shapes get these radii in place of Material's defaults.
 */
private val WellMaterialShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * Slots left out, such as displayLarge and headlineLarge, keep Material's default styles rather
 * than a WellTypography one.
 */
private val WellMaterialTypography = Typography(
    displaySmall = WellTypography.display,
    headlineSmall = WellTypography.boardTitle,
    titleLarge = WellTypography.phaseName,
    titleMedium = WellTypography.cardTitle,
    titleSmall = WellTypography.subSectionTitle,
    bodyLarge = WellTypography.focusText,
    bodyMedium = WellTypography.fieldValue,
    bodySmall = WellTypography.cardSub,
    labelLarge = WellTypography.button,
    labelMedium = WellTypography.fieldLabel,
    labelSmall = WellTypography.milestoneTag,
)

/** 应用主题：以 WellPalette 配色、圆角与字体包装 MaterialTheme。 */
@Composable
fun WellTheme(content: @Composable () -> Unit) {
    // Only a light scheme is built. Roles not named here, such as tertiary, keep
    // lightColorScheme's defaults. onSecondary and onError both resolve to cardBackground, which
    // is Color.White.
    val scheme = lightColorScheme(
        primary = WellPalette.navy,
        onPrimary = WellPalette.onNavy,
        primaryContainer = WellPalette.navySoft,
        onPrimaryContainer = WellPalette.navy,
        secondary = WellPalette.gold,
        onSecondary = WellPalette.cardBackground,
        secondaryContainer = WellPalette.goldSoft,
        onSecondaryContainer = WellPalette.gold,
        background = WellPalette.pageBackground,
        onBackground = WellPalette.textPrimary,
        surface = WellPalette.cardBackground,
        onSurface = WellPalette.textPrimary,
        surfaceVariant = WellPalette.subtleSurface,
        onSurfaceVariant = WellPalette.labelText,
        error = WellPalette.red,
        onError = WellPalette.cardBackground,
        errorContainer = WellPalette.redSoft,
        onErrorContainer = WellPalette.riskName,
        outline = WellPalette.hairlineStrong,
        outlineVariant = WellPalette.hairline,
        scrim = WellPalette.textPrimary,
    )
    MaterialTheme(
        colorScheme = scheme,
        shapes = WellMaterialShapes,
        typography = WellMaterialTypography,
        content = content,
    )
}
