package com.callerix.gravitywell.core.markdown

/** 导入的产出：文档 + 导入警告。 */
data class ImportResult(
    val document: NavDocument,
    val warnings: List<String>
)
