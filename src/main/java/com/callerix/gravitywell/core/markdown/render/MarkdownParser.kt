package com.callerix.gravitywell.core.markdown.render

/**
 * 模型输出的轻量 Markdown 解析器：逐行识别，只覆盖 [MarkdownText] 会渲染的那几种块。
 *
 * - `#`..`######` 标题，`---` 分隔线
 * - `- ` / `* ` / `+ ` 无序列表，`1. ` 有序列表，`> ` 引用
 * - `|a|b|` 表格，第二行必须是 `|---|` 分隔行，否则按普通段落处理
 * - 其余连续行合成一个段落（保留换行，中文不插空格），空行结束段落
 * - 行内只认 `**粗体**` 与 `` `代码` ``；未闭合的标记原样保留为文字
 *
 * Nested lists are flattened; indentation is ignored.
 */
object MarkdownParser {

    private val HEADING = Regex("""^(#{1,6})\s+(.*)$""")
    private val RULE = Regex("""^(-{3,}|\*{3,}|_{3,})$""")
    private val BULLET = Regex("""^[-*+]\s+(.*)$""")
    private val ORDERED = Regex("""^(\d+)\.\s+(.*)$""")
    private val TABLE_SEPARATOR = Regex("""^\|?\s*:?-+:?\s*(\|\s*:?-+:?\s*)*\|?$""")

    fun parse(markdown: String): List<MdBlock> {
        val lines = markdown.replace("\r\n", "\n").replace('\r', '\n').lines()
        val blocks = mutableListOf<MdBlock>()
        val paragraph = mutableListOf<String>()

        fun flushParagraph() {
            if (paragraph.isNotEmpty()) {
                blocks.add(MdBlock.Paragraph(parseInline(paragraph.joinToString("\n"))))
                paragraph.clear()
            }
        }

        var i = 0
        while (i < lines.size) {
            val line = lines[i].trim()
            val next = lines.getOrNull(i + 1)?.trim()
            when {
                line.isEmpty() -> {
                    flushParagraph()
                    i++
                }

                HEADING.matches(line) -> {
                    flushParagraph()
                    val m = HEADING.find(line)!!
                    blocks.add(MdBlock.Heading(m.groupValues[1].length, m.groupValues[2].trimEnd('#').trim()))
                    i++
                }

                RULE.matches(line) -> {
                    flushParagraph()
                    blocks.add(MdBlock.Rule)
                    i++
                }

                line.startsWith("|") && next != null && TABLE_SEPARATOR.matches(next) -> {
                    flushParagraph()
                    val rows = mutableListOf<List<String>>()
                    i += 2
                    while (i < lines.size && lines[i].trim().startsWith("|")) {
                        rows.add(tableCells(lines[i].trim()))
                        i++
                    }
                    blocks.add(MdBlock.Table(tableCells(line), rows))
                }

                line.startsWith(">") -> {
                    flushParagraph()
                    val quoted = mutableListOf<List<MdSpan>>()
                    while (i < lines.size && lines[i].trim().startsWith(">")) {
                        val text = lines[i].trim().removePrefix(">").trim()
                        if (text.isNotEmpty()) quoted.add(parseInline(text))
                        i++
                    }
                    blocks.add(MdBlock.Quote(quoted))
                }

                BULLET.matches(line) -> {
                    flushParagraph()
                    val items = mutableListOf<List<MdSpan>>()
                    while (i < lines.size) {
                        val m = BULLET.find(lines[i].trim()) ?: break
                        items.add(parseInline(m.groupValues[1]))
                        i++
                    }
                    blocks.add(MdBlock.BulletList(items))
                }

                ORDERED.matches(line) -> {
                    flushParagraph()
                    val start = ORDERED.find(line)!!.groupValues[1].toIntOrNull() ?: 1
                    val items = mutableListOf<List<MdSpan>>()
                    while (i < lines.size) {
                        val m = ORDERED.find(lines[i].trim()) ?: break
                        items.add(parseInline(m.groupValues[2]))
                        i++
                    }
                    blocks.add(MdBlock.OrderedList(start, items))
                }

                else -> {
                    paragraph.add(line)
                    i++
                }
            }
        }
        flushParagraph()
        return blocks
    }

    /** `| a | b |` → ["a", "b"]；首尾的竖线可有可无。 */
    private fun tableCells(line: String): List<String> =
        line.removePrefix("|").removeSuffix("|").split("|").map { it.trim() }

    /** 行内解析：`**…**` 可嵌套代码，`` `…` `` 内部不再解析。 */
    private fun parseInline(text: String): List<MdSpan> {
        val spans = mutableListOf<MdSpan>()
        val plain = StringBuilder()

        fun flushPlain() {
            if (plain.isNotEmpty()) {
                spans.add(MdSpan.Text(plain.toString()))
                plain.clear()
            }
        }

        var i = 0
        while (i < text.length) {
            if (text[i] == '`') {
                val end = text.indexOf('`', i + 1)
                if (end > i + 1) {
                    flushPlain()
                    spans.add(MdSpan.Code(text.substring(i + 1, end)))
                    i = end + 1
                    continue
                }
            }
            if (text.startsWith("**", i)) {
                val end = text.indexOf("**", i + 2)
                if (end > i + 2) {
                    flushPlain()
                    spans.add(MdSpan.Bold(parseInline(text.substring(i + 2, end))))
                    i = end + 2
                    continue
                }
            }
            plain.append(text[i])
            i++
        }
        flushPlain()
        return spans
    }
}
