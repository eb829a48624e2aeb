package com.callerix.gravitywell.core.markdown.render

/** Markdown 行内节点。 */
sealed interface MdSpan {
    data class Text(val text: String) : MdSpan

    /** `**粗体**`，内部可再含行内代码。 */
    data class Bold(val spans: List<MdSpan>) : MdSpan

    /** `` `行内代码` ``。 */
    data class Code(val text: String) : MdSpan
}
