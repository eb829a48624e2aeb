/*
 * Shared Jetpack Compose building blocks that give screens one look: a gradient header, cards,
 * section titles, buttons, text fields, filter chips, tinted notices and small text rows. Every
 * piece takes its colors and text styles from WellPalette and WellTypography, so changing a theme
 * value restyles all callers at once. The pieces hold no state. Callers own values and callbacks
 * and pass them in, such as the text-field value with its onValueChange, a chip's selected flag,
 * or a button's loading flag. Several pieces nest others: AppTextField and MetaRow use FieldLabel,
 * and NoticeCard gets its colors from noticeColors.
 */
package com.callerix.gravitywell.core.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.callerix.gravitywell.core.ui.theme.WellPalette
import com.callerix.gravitywell.core.ui.theme.WellTypography

/**
 * Top-of-screen header with a vertical gradient background. The first row holds an optional back
 * button, an optional eyebrow line and an optional trailing slot. Below it come the title, an
 * optional subtitle and a short gold underline.
 */
@Composable
fun AppHeader(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    eyebrow: String? = null,
    onBack: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The end padding of 8dp is smaller than the start padding of 20dp, so the trailing slot sits
    // closer to the right edge than the title sits to the left edge.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(WellPalette.headerGradientStart, WellPalette.headerGradientEnd),
                ),
            )
            .padding(start = 20.dp, top = 10.dp, end = 8.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 44dp minimum height keeps the first row the same height even when it holds no back
        // button, eyebrow or trailing content.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) {
                // The back button is 48dp wide with zero content padding so the icon is its only
                // content. The semantics block gives it a fixed content description for screen
                // readers, because the icon has no text.
                TextButton(
                    onClick = onBack,
                    modifier = Modifier
                        .semantics { contentDescription = "返回" }
                        .width(48.dp),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    WellIcon(WellIcons.Back, tint = WellPalette.onNavy, size = 26.dp)
                }
                Spacer(Modifier.width(4.dp))
            }
            // Either the eyebrow or a weighted Spacer takes all leftover width, so trailing
            // content is always pushed to the right end of the row. With no eyebrow and no
            // trailing slot, the Spacer just fills the row.
            if (eyebrow != null) {
                Text(
                    text = eyebrow,
                    modifier = Modifier.weight(1f),
                    color = WellPalette.headerMeta,
                    style = WellTypography.fieldLabel,
                )
            } else {
                Spacer(Modifier.weight(1f))
            }
            trailing?.invoke()
        }
        Text(
            text = title,
            modifier = Modifier.padding(top = 6.dp),
            color = WellPalette.onNavy,
            style = WellTypography.boardTitle,
        )
        if (subtitle != null) {
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 6.dp),
                color = WellPalette.headerMeta,
                style = WellTypography.headerMeta,
            )
        }
        // Decorative gold rule, 36dp by 2dp, placed 16dp under the last text line. Its 1dp corner
        // radius is half its height, so the ends come out fully rounded.
        Box(
            Modifier
                .padding(top = 16.dp)
                .width(36.dp)
                .height(2.dp)
                .background(WellPalette.gold, RoundedCornerShape(1.dp)),
        )
    }
}

/**
 * Bordered card surface that lays its content out in a Column. fillMaxWidth is added after the
 * caller's modifier, so the card fills whatever width that modifier leaves. Padding, container
 * color and border color can each be overridden, and the border is always 1dp.
 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    containerColor: Color = WellPalette.cardBackground,
    border: Color = WellPalette.hairline,
    contentPadding: PaddingValues = PaddingValues(18.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = WellCardShape,
        color = containerColor,
        border = BorderStroke(1.dp, border),
    ) {
        Column(modifier = Modifier.padding(contentPadding), content = content)
    }
}

/**
 * Section heading drawn as a small gold dash, an 8dp gap, then the title. The title takes the
 * remaining width, so the optional trailing text sits at the far right. A long title wraps inside
 * its share of the width rather than pushing the trailing text away.
 */
@Composable
fun SectionTitle(
    title: String,
    modifier: Modifier = Modifier,
    trailing: String? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .width(14.dp)
                .height(2.dp)
                .background(WellPalette.gold, RoundedCornerShape(1.dp)),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = WellPalette.textPrimary,
            style = WellTypography.cardTitle,
        )
        if (trailing != null) {
            Text(
                text = trailing,
                color = WellPalette.textTertiary,
                style = WellTypography.cardSub,
            )
        }
    }
}

/**
 * Small label text, used on its own and inside AppTextField and MetaRow, so its style changes
 * reach all three.
 */
@Composable
fun FieldLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        color = WellPalette.cardSubText,
        style = WellTypography.fieldLabel,
    )
}

/**
 * Filled primary action button with a 48dp minimum height. While loading is true the button is
 * disabled no matter what enabled says, so repeated taps cannot start the action twice. For
 * example, enabled=true with loading=true passes false, and the navy container drops to 35% alpha.
 */
@Composable
fun PrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = WellPalette.navy,
            contentColor = WellPalette.onNavy,
            disabledContainerColor = WellPalette.navy.copy(alpha = 0.35f),
            disabledContentColor = WellPalette.onNavy.copy(alpha = 0.8f),
        ),
        contentPadding = PaddingValues(horizontal = 22.dp, vertical = 12.dp),
    ) {
        // The spinner and its 10dp gap come before the label, so the label stays visible and moves
        // right while loading.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = WellPalette.onNavy,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(text = label, style = WellTypography.button)
    }
}

/**
 * Outlined counterpart to PrimaryButton with the same 48dp minimum height and 12dp corners. It has
 * no loading state, so enabled alone decides whether clicks go through.
 */
@Composable
fun SecondaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = WellPalette.navy,
        ),
        border = BorderStroke(1.dp, WellPalette.hairlineStrong),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp),
    ) {
        Text(text = label, style = WellTypography.button)
    }
}

@Composable
fun appFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = WellPalette.textPrimary,
    unfocusedTextColor = WellPalette.textPrimary,
    disabledTextColor = WellPalette.cardSubText,
    focusedContainerColor = WellPalette.cardBackground,
    unfocusedContainerColor = WellPalette.cardBackground,
    disabledContainerColor = WellPalette.subtleSurface,
    cursorColor = WellPalette.navy,
    focusedBorderColor = WellPalette.navy,
    unfocusedBorderColor = WellPalette.hairlineStrong,
    disabledBorderColor = WellPalette.hairline,
    focusedLabelColor = WellPalette.navy,
    unfocusedLabelColor = WellPalette.cardSubText,
    focusedPlaceholderColor = WellPalette.textTertiary,
    unfocusedPlaceholderColor = WellPalette.textTertiary,
)

/**
 * Corner shape shared with AppTextField. It is public so other inputs can match it.
 */
val AppFieldShape = RoundedCornerShape(12.dp)

/**
 * Wrapper over OutlinedTextField that fills the available width and applies the app's colors,
 * shape and text styles. Label, placeholder and supporting text each appear only when their string
 * is non-null.
 */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    enabled: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = 6,
    supportingText: String? = null,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: (() -> Unit)? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = WellTypography.fieldValue,
        label = label?.let {
            { FieldLabel(it) }
        },
        placeholder = placeholder?.let {
            { Text(text = it, style = WellTypography.fieldValue) }
        },
        supportingText = supportingText?.let {
            { Text(text = it, style = WellTypography.cardSub) }
        },
        isError = false,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = imeAction,
        ),
        keyboardActions = KeyboardActions(
            onSend = onImeAction?.let { { it() } },
            onDone = onImeAction?.let { { it() } },
        ),
        maxLines = maxLines,
        minLines = minLines,
        shape = AppFieldShape,
        colors = appFieldColors(),
    )
}

/**
 * Pill-shaped filter chip. When selected it has a navy fill, onNavy label and navy border. When
 * unselected it uses the card background with a hairlineStrong border.
 */
@Composable
fun AppFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(text = label, style = WellTypography.fieldValue) },
        modifier = modifier,
        enabled = enabled,
        shape = CircleShape,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = WellPalette.cardBackground,
            labelColor = WellPalette.cardSubText,
            selectedContainerColor = WellPalette.navy,
            selectedLabelColor = WellPalette.onNavy,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = enabled,
            selected = selected,
            borderColor = WellPalette.hairlineStrong,
            selectedBorderColor = WellPalette.navy,
        ),
    )
}

/**
 * Maps each tone to three colors, which NoticeCard reads back as surface, rule and text. The when
 * covers all four tones with no else branch, so adding a NoticeTone value breaks compilation until
 * it gets a mapping here.
 */
private fun noticeColors(tone: NoticeTone): NoticeColors = when (tone) {
    NoticeTone.INFO -> NoticeColors(WellPalette.navySoft, WellPalette.navy, WellPalette.navy)
    NoticeTone.SUCCESS -> NoticeColors(WellPalette.greenSoft, WellPalette.green, WellPalette.green)
    NoticeTone.WARNING -> NoticeColors(
        WellPalette.yellowSoft,
        WellPalette.yellow,
        WellPalette.tagRadarText,
    )
    NoticeTone.DANGER -> NoticeColors(WellPalette.redSoft, WellPalette.red, WellPalette.riskName)
}

/**
 * Tinted message box with a colored accent stripe on its left edge. It shows an optional title,
 * the message and an optional action slot. The default tone is DANGER, so callers must name a tone
 * for info, success or warning messages.
 */
@Composable
fun NoticeCard(
    text: String,
    modifier: Modifier = Modifier,
    title: String? = null,
    tone: NoticeTone = NoticeTone.DANGER,
    action: (@Composable () -> Unit)? = null,
) {
    val colors = noticeColors(tone)
    // clip comes before background and drawBehind, so the 12dp rounded corners also trim the
    // accent stripe. drawBehind runs after the background is painted but before the children, so
    // the stripe sits on the surface and under the text.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface)
            .drawBehind {
                // Accent rule along the left edge, full height.
                drawRect(
                    color = colors.rule,
                    topLeft = Offset.Zero,
                    size = Size(3.dp.toPx(), size.height),
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The 17dp start padding leaves room past the 3dp stripe, so text never overlaps it.
        // spacedBy(4dp) separates title, message and action without a fixed Spacer.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 17.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (title != null) {
                Text(
                    text = title,
                    color = colors.text,
                    style = WellTypography.riskName,
                )
            }
            Text(
                text = text,
                color = colors.text,
                style = WellTypography.riskDetail,
            )
            if (action != null) {
                Box(modifier = Modifier.padding(top = 2.dp)) {
                    action()
                }
            }
        }
    }
}

/**
 * Green bullet line for confirmation-style lists. The row aligns to the top, so when the text
 * wraps the dot stays beside the first line.
 */
@Composable
fun ReceiptLine(
    text: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The 7dp top padding moves the 5dp dot down from the row's top edge, near the middle of
        // the first text line.
        Box(
            Modifier
                .padding(top = 7.dp)
                .size(5.dp)
                .background(WellPalette.green, CircleShape),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = WellPalette.green,
            style = WellTypography.cardSub,
        )
    }
}

/**
 * Placeholder block for an empty area, showing a title, a body and an optional action. The 4dp
 * padding around the action adds to the 8dp column spacing, giving a 12dp gap above the action.
 */
@Composable
fun EmptyBlock(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = WellPalette.textPrimary,
            style = WellTypography.cardTitle,
        )
        Text(
            text = body,
            color = WellPalette.cardSubText,
            style = WellTypography.fieldValue,
        )
        if (action != null) {
            Box(modifier = Modifier.padding(top = 4.dp)) {
                action()
            }
        }
    }
}

/**
 * Label and value pair on one line. The label is fixed at 88dp wide, so the values in stacked
 * MetaRows start at the same x position. A label longer than 88dp wraps inside that width.
 */
@Composable
fun MetaRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = WellPalette.textPrimary,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FieldLabel(label, Modifier.width(88.dp))
        // The value has no weight, so a very long value is measured against whatever width is left
        // after the 88dp label.
        Text(
            text = value,
            color = valueColor,
            style = WellTypography.fieldValue,
        )
    }
}
