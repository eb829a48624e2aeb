package com.callerix.gravitywell.core.markdown

/**
 * 一次干预解析的全量产出。
 * - [record]：解析出的干预记录。
 * - [newDrift]：可为空的新偏航发现。
 * - [warnings]：解析过程中的容错提示。
 */
data class InterventionParse(
    val record: InterventionRecord,
    val newDrift: DriftFinding?,
    val warnings: List<String>
)
