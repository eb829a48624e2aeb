package com.callerix.gravitywell.core.markdown

import java.time.format.DateTimeFormatter

private val BOARD_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("")

/**
 * Insert [entry] under a `## [section]` heading inside [text], creating
 * the section if it does not exist yet. The heading level is always `##`.
 *
 * Two cases:
 *
 *  - Section found: walk to the line range that belongs to that section
 *    (up to the next `## ` heading or EOF) and insert the new entry right
 *    after the last non-blank line of that range. No blank line is put
 *    between the last existing entry and the new entry, so the section
 *    reads as one tight block.
 *
 *  - Section missing: append `## [section]\n\n[entry]\n` at end-of-file,
 *    preceded by an empty line if the file is not empty.
 *
 * Pure function — caller owns IO. Inserts are not deduplicated; each
 * call inserts a fresh entry.
 */
fun insertIntoSection(text: String, section: String, entry: String): String {
    val normalized = MarkdownRenderer.normalizeNewlines(text)
    val headingLine = "## $section"
    val lines = normalized.trimEnd().lines().toMutableList()
    val existingIdx = lines.indexOfFirst { it.trim() == headingLine }

    return if (existingIdx < 0) {
        val base = lines.joinToString("\n").trimEnd()
        val sep = if (base.isEmpty()) "" else "\n\n"
        "$base$sep$headingLine\n\n$entry\n"
    } else {
        // Walk to the next "## " heading or EOF — that is the end of
        // this section's body.
        val sectionEnd = (existingIdx + 1 until lines.size)
            .firstOrNull { lines[it].startsWith("## ") }
            ?: lines.size

        // Last non-blank line of the section body: the heading's tail
        // entry. We insert right after it to avoid stranding the new
        // entry under a run of trailing blanks.
        val lastContentIdx = (existingIdx + 1 until sectionEnd)
            .lastOrNull { lines[it].isNotBlank() }

        if (lastContentIdx == null) {
            // Section body is empty. Write heading + blank + entry.
            lines.add(existingIdx + 1, "")
            lines.add(existingIdx + 2, entry)
            // Ensure a blank line follows the new entry too.
            if (existingIdx + 3 < lines.size && lines[existingIdx + 3].isNotBlank()) {
                lines.add(existingIdx + 3, "")
            }
        } else {
            val insertAt = lastContentIdx + 1
            lines.add(insertAt, entry)
            // Keep a visual gap between our entry and whatever follows,
            // but only add a blank if the next line is not already one.
            if (insertAt + 1 < lines.size && lines[insertAt + 1].isNotBlank()) {
                lines.add(insertAt + 1, "")
            }
        }
        lines.joinToString("\n").trimEnd() + "\n"
    }
}

/**
 * Insert [entry] under the section identified by [anchor], creating the
 * section if it does not exist yet. The anchor is matched as a prefix of
 * the trimmed line, and new sections are inserted in the order defined by
 * [MarkdownAnchors.ALL] so they stay in that order regardless of append order.
 *
 * Same insert strategy as [insertIntoSection]: append to end of section body,
 * keeping blank-line separation.
 */
fun insertUnderAnchor(text: String, anchor: String, entry: String): String {
    val norm = MarkdownRenderer.normalizeNewlines(text)
    val lines = norm.trimEnd().lines().toMutableList()
    val anchorIdx = lines.indexOfFirst { it.trim().startsWith(anchor) }

    return if (anchorIdx >= 0) {
        // Walk to end of section body (next "## " heading or EOF).
        val sectionEnd = (anchorIdx + 1 until lines.size)
            .firstOrNull { lines[it].startsWith("## ") } ?: lines.size
        val lastContentIdx = (anchorIdx + 1 until sectionEnd)
            .lastOrNull { lines[it].isNotBlank() }
        if (lastContentIdx == null) {
            lines.add(anchorIdx + 1, "")
            lines.add(anchorIdx + 2, entry)
            if (anchorIdx + 3 < lines.size && lines[anchorIdx + 3].isNotBlank()) {
                lines.add(anchorIdx + 3, "")
            }
        } else {
            val insertAt = lastContentIdx + 1
            lines.add(insertAt, entry)
            if (insertAt + 1 < lines.size && lines[insertAt + 1].isNotBlank()) {
                lines.add(insertAt + 1, "")
            }
        }
        lines.joinToString("\n").trimEnd() + "\n"
    } else {
        // Section missing — insert before the first anchor that follows
        // this one in the order and is present, so ordering is preserved.
        // Fall back to EOF if none of them exists yet.
        val order = MarkdownAnchors.ALL
        val myPos = order.indexOf(anchor).takeIf { it >= 0 } ?: order.size
        val nextLowerAnchor = order.drop(myPos + 1).firstNotNullOfOrNull { higher ->
            lines.indexOfFirst { it.trim().startsWith(higher) }.takeIf { it >= 0 }
        }
        if (nextLowerAnchor == null) {
            // No following anchors found — append the anchor line at EOF.
            // Ensure there's a blank line separating from any trailing content.
            if (lines.isNotEmpty() && lines.last().isNotBlank()) lines.add("")
            lines.add(anchor)
            lines.add("")
            lines.add(entry)
        } else {
            var cursor = nextLowerAnchor
            // Ensure blank line before the new anchor if previous line isn't blank.
            if (cursor > 0 && lines[cursor - 1].isNotBlank()) {
                lines.add(cursor, "")
                cursor++
            }
            lines.addAll(cursor, listOf(anchor, "", entry))
            // Separator blank before the existing anchor (which is now at cursor + 3).
            val nextHeadingIdx = cursor + 3
            if (nextHeadingIdx < lines.size && lines[nextHeadingIdx].isNotBlank()) {
                lines.add(nextHeadingIdx, "")
            }
        }
        lines.joinToString("\n").trimEnd() + "\n"
    }
}
