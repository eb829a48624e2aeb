/*
 * Renders a Markdown string as a Compose column of styled blocks. MarkdownText parses the string
 * with MarkdownParser and hands each resulting block to Block, which picks a layout for that block
 * kind. Paragraph, list-item and quote text goes through inline and emit, which flatten nested
 * spans into one AnnotatedString. Colors come from WellPalette, except that the caller's color is
 * used for headings, paragraphs, list text and table body cells.
 */
package com.callerix.gravitywell.core.markdown.render

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.callerix.gravitywell.core.ui.theme.WellPalette

@Composable
fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    color: Color = WellPalette.textPrimary,
) {
    // Keyed on markdown, so recompositions with the same text reuse the parsed blocks and a new
    // string triggers a fresh parse.
    val blocks = remember(markdown) { MarkdownParser.parse(markdown) }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (block in blocks) {
            Block(block, textStyle = textStyle, color = color)
        }
    }
}

@Composable
private fun Block(block: MdBlock, textStyle: TextStyle, color: Color) {
    when (block) {
        is MdBlock.Heading -> {
            // Levels 1 and 2 get their own styles, and every other level value falls through to
            // titleSmall. Heading text is a plain String, so no inline span styling applies to it.
            val style = when (block.level) {
                1 -> MaterialTheme.typography.titleLarge
                2 -> MaterialTheme.typography.titleMedium
                else -> MaterialTheme.typography.titleSmall
            }
            Text(
                text = block.text,
                style = style,
                color = color,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        is MdBlock.Paragraph -> Text(
            text = inline(block.spans),
            style = textStyle,
            color = color,
        )

        is MdBlock.BulletList -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            for (itemSpans in block.items) {
                MarkerLine(
                    marker = "•",
                    spans = itemSpans,
                    textStyle = textStyle,
                    color = color,
                )
            }
        }

        is MdBlock.OrderedList -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Markers count up from block.start, so start 3 with three items gives "3.", "4.",
            // "5.".
            block.items.forEachIndexed { index, itemSpans ->
                MarkerLine(
                    marker = "${block.start + index}.",
                    spans = itemSpans,
                    textStyle = textStyle,
                    color = color,
                )
            }
        }

        is MdBlock.Quote -> Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(WellPalette.subtleSurface)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            for (lineSpans in block.lines) {
                // Each quote line becomes its own Text and uses labelText instead of the caller's
                // color.
                Text(
                    text = inline(lineSpans),
                    style = textStyle,
                    color = WellPalette.labelText,
                )
            }
        }

        is MdBlock.Table -> Column(modifier = Modifier.fillMaxWidth()) {
            // Every cell takes weight(1f), so cells split their row's width equally. A row with
            // two cells gives each half the width, and one with four cells gives each a quarter,
            // so columns line up only when rows have the same cell count.
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                for (cell in block.header) {
                    Text(
                        text = cell,
                        style = MaterialTheme.typography.labelMedium,
                        color = WellPalette.strongText,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // Separates the header from the body. Body rows each get a softer divider below them,
            // the last row included.
            HorizontalDivider(color = WellPalette.milestoneBorder)
            for (row in block.rows) {
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    for (cell in row) {
                        Text(
                            text = cell,
                            style = textStyle,
                            color = color,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                HorizontalDivider(color = WellPalette.dividerSoft)
            }
        }

        // Rule carries no data, so it is matched by value rather than with is.
        MdBlock.Rule -> HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = WellPalette.milestoneBorder,
        )
    }
}

@Composable
private fun MarkerLine(
    marker: String,
    spans: List<MdSpan>,
    textStyle: TextStyle,
    color: Color,
) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // The fixed 20.dp marker width keeps the item text of every line starting at the same left
        // edge.
        Text(
            text = marker,
            style = textStyle,
            color = WellPalette.cardSubText,
            modifier = Modifier.width(20.dp),
        )
        Text(text = inline(spans), style = textStyle, color = color)
    }
}

/** 把行内 span 列表渲染为 [AnnotatedString]。 */
private fun inline(spans: List<MdSpan>): AnnotatedString = buildAnnotatedString {
    // emit writes into this builder, so all nested spans end up in one string.
    emit(this, spans)
}

/**
 * Walks the spans in order and appends text depth-first. Bold pushes a SemiBold style and
 * recurses, and withStyle pops it when its block ends. Code appends its raw text in monospace on a
 * subtle background and has no child spans. For example, [Text("a "), Bold([Text("b"),
 * Code("c")])] yields "a bc", in which "bc" is SemiBold and "c" is also monospace.
 */
private fun emit(builder: AnnotatedString.Builder, spans: List<MdSpan>) {
    for (span in spans) {
        when (span) {
            is MdSpan.Text -> builder.append(span.text)
            is MdSpan.Bold -> builder.withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                emit(this, span.spans)
            }

            is MdSpan.Code -> builder.withStyle(
                SpanStyle(
                    fontFamily = FontFamily.Monospace,
                    background = WellPalette.subtleSurface,
                ),
            ) {
                append(span.text)
            }
        }
    }
}
