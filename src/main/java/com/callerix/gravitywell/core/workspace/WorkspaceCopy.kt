package com.callerix.gravitywell.core.workspace

import kotlin.coroutines.cancellation.CancellationException

/**
 * 相对路径得递归拷贝器：把 [from] 下的文件拷入 [to]；
 * 默认跳过目标下已存在得同名文件。
 */
class WorkspaceCopy(
    private val from: Workspace,
    private val to: Workspace,
) {
    suspend fun run(
        sourcePrefix: String = "",
        destPrefix: String = "",
        overwrite: Boolean = false,
    ): CopyReport {
        val written = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        val failed = mutableListOf<Pair<String, String>>()

        val base = sourcePrefix.trimEnd('/')

        if (destPrefix.isNotBlank()) {
            to.ensureDir(destPrefix.trimEnd('/'))
        }

        val rels = from.walk().filter { p -> base.isEmpty() || p.startsWith("$base/") }
        for (src in rels) {
            val rel = if (base.isEmpty()) src else src.removePrefix("$base/")
            val dest = if (destPrefix.isBlank()) rel else "${destPrefix.trimEnd('/')}/$rel"
            try {
                if (!overwrite && to.exists(dest)) {
                    skipped += dest
                    continue
                }
                val content = from.read(src) ?: continue
                to.write(dest, content)
                written += dest
            } catch (e: CancellationException) {
                // A cancelled copy stops here instead of counting the file as failed.
                throw e
            } catch (e: Exception) {
                failed += dest to (e.message ?: e::class.simpleName.orEmpty())
            }
        }
        return CopyReport(written, skipped, failed)
    }
}
