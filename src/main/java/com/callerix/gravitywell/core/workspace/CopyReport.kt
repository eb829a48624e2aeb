/*
 * Records what happened to each file in one copy: written, skipped because it already existed,
 * failed with a message, or ignored.
 */
package com.callerix.gravitywell.core.workspace

/**
 * 一次文件复制操作的处置汇总：写入、跳过、失败与忽略的文件。
 */
data class CopyReport(
    val written: List<String> = emptyList(),
    val skipped: List<String> = emptyList(),
    val failed: List<Pair<String, String>> = emptyList(),
    val ignored: List<String> = emptyList(),
) {
    /**
     * Skipped and ignored files do not make the result unclean; only a non-empty failed list does.
     */
    val isClean: Boolean get() = failed.isEmpty()

    /**
     * For example, 3 written and 1 failed gives "写入 3 个文件，失败 1 个".
     */
    fun summary(): String = buildString {
        append(if (written.isEmpty()) "没有写入任何文件" else "写入 ${written.size} 个文件")
        if (skipped.isNotEmpty()) append("，跳过 ${skipped.size} 个已存在的")
        if (ignored.isNotEmpty()) append("，忽略 ${ignored.size} 个无关文件")
        if (failed.isNotEmpty()) append("，失败 ${failed.size} 个")
    }
}
