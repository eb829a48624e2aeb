package com.callerix.gravitywell.core.markdown.render

/** Markdown 块级节点，由 [MarkdownParser] 产出、[MarkdownText] 渲染。 */
sealed interface MdBlock {
    /** 标题 `#`..`######`；level 为 1..6，text 为纯文本。 */
    data class Heading(val level: Int, val text: String) : MdBlock

    /** 段落：连续的普通行合成一段。 */
    data class Paragraph(val spans: List<MdSpan>) : MdBlock

    /** 无序列表，每项一串行内 span。 */
    data class BulletList(val items: List<List<MdSpan>>) : MdBlock

    /** 有序列表；start 取第一项的序号，后续序号由渲染端递增。 */
    data class OrderedList(val start: Int, val items: List<List<MdSpan>>) : MdBlock

    /** 引用块，每行一串行内 span。 */
    data class Quote(val lines: List<List<MdSpan>>) : MdBlock

    /** 表格：表头与各行单元格都是纯文本。 */
    data class Table(val header: List<String>, val rows: List<List<String>>) : MdBlock

    /** 分隔线 `---`。 */
    data object Rule : MdBlock
}
