/*
 * Converts between a Workspace and a ZIP stream in both directions, doing all stream and disk work
 * on the injected dispatcher. Export writes one directory entry for each root in
 * WorkspaceLayout.DIRECTORIES that exists, then one UTF-8 entry per path returned by walk().
 * Import reads entries in stream order and runs each through a chain of filters: directory, root
 * prefix, junk, path rejection, extension, then size. An entry that passes is written as UTF-8
 * text. Each entry's outcome goes into a list, and the lists become the returned CopyReport, so a
 * bad entry is reported rather than thrown.
 */
package com.callerix.gravitywell.core.workspace

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 工作区打包 / 解包（ZIP）。
 *
 * 导出：把工作区整树写入 ZIP，条目路径即工作区相对路径。导入：把 ZIP 里的数据文件写回工作区。
 *
 * ### 信任边界
 *
 * ZIP 内容**必须按不可信输入处理**：
 *
 *   1. **路径穿越**：拒绝绝对路径（`/`）、含 `:` 的盘符或协议头、任何含 `..` 段
 *      的条目——出错条目落进报告而不是抛异常，导入不中断。
 *   2. **zip bomb**：单文件解压上限 [MAX_ENTRY_BYTES]（超限记为失败）、总量上限
 *      [MAX_TOTAL_BYTES]、条目数上限 [MAX_ENTRIES]（超限即停止，已写入的条目保留）。
 *   3. 只接受 [DATA_EXTENSIONS] 里的扩展名——其余整个跳过，进报告不进工作区。
 *
 * 导入 / 导出都返回 [CopyReport]。
 */
class WorkspaceArchive(
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {

    /** 整树打包进 [out]。读盘 / deflate 走 IO dispatcher，后台协程调用。 */
    suspend fun export(workspace: Workspace, out: OutputStream): CopyReport = withContext(io) {
        val copied = mutableListOf<String>()
        val failed = mutableListOf<Pair<String, String>>()
        // use closes the ZipOutputStream, which writes the archive's central directory and also
        // closes out; the report is built only after that.
        ZipOutputStream(out.buffered(), Charsets.UTF_8).use { zip ->
            // 根目录条目（空文件夹也进包）。
            for (root in WorkspaceLayout.DIRECTORIES) {
                // If exists throws, the root counts as absent, and a failed directory entry is
                // dropped; neither case reaches the report.
                if (runCatching { workspace.exists(root) }.getOrDefault(false)) {
                    runCatching {
                        zip.putNextEntry(ZipEntry("$root/"))
                        zip.closeEntry()
                    }
                }
            }
            // 文件条目逐个拉内容写入，单文件读盘失败进报告不中断。
            for (path in workspace.walk()) {
                // A null read result skips the path without recording it anywhere; only an
                // exception becomes a failure.
                val content = try {
                    workspace.read(path)
                } catch (e: Exception) {
                    failed += path to reasonOf(e)
                    continue
                } ?: continue
                try {
                    // Entry names are workspace-relative paths without the root prefix, and
                    // import's stripRoot passes such names through unchanged.
                    zip.putNextEntry(ZipEntry(path))
                    zip.write(content.toByteArray(Charsets.UTF_8))
                    zip.closeEntry()
                    copied += path
                } catch (e: Exception) {
                    failed += path to reasonOf(e)
                }
            }
        }
        CopyReport(written = copied, failed = failed)
    }

    /**
     * 从 ZIP 流导入到 [workspace]。条目路径先经 [stripRoot] 处理；
     * [overwrite] 为 false 时已存在的文件跳过。
     */
    suspend fun import(
        workspace: Workspace,
        input: InputStream,
        overwrite: Boolean = true,
    ): CopyReport = withContext(io) {
        val copied = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        val failed = mutableListOf<Pair<String, String>>()
        val ignored = mutableListOf<String>()
        // Every entry returned by nextEntry is counted, including directories and entries that get
        // ignored, so the limit applies to the raw archive.
        var entries = 0
        var total = 0L

        ZipInputStream(input.buffered(), Charsets.UTF_8).use { zip ->
            while (true) {
                val entry = try {
                    zip.nextEntry
                } catch (e: ZipException) {
                    // 截断 / 非 ZIP 文件：报告一条，不抛。
                    failed += "" to "不是完整的 ZIP 文件：" + reasonOf(e)
                    null
                } ?: break
                entries++
                if (entries > MAX_ENTRIES) {
                    failed += "" to "条目超过 $MAX_ENTRIES 个，不像一份数据目录"
                    break
                }
                // Backslashes become slashes so Windows-style names go through the same
                // slash-based checks below.
                val name = entry.name.replace('\\', '/')
                if (entry.isDirectory || name.endsWith("/")) {
                    zip.closeEntry()
                    continue
                }
                val path = stripRoot(name) ?: run {
                    // 条目就是根目录本身，不是文件。
                    ignored += name
                    zip.closeEntry()
                    continue
                }
                // A blank remainder has no usable path, so the raw entry name is reported.
                if (path.isBlank()) { ignored += name; zip.closeEntry(); continue }
                if (isJunk(path)) { ignored += path; zip.closeEntry(); continue }
                // This check runs after junk filtering, so a path like __MACOSX/../x is ignored
                // rather than failed.
                rejectReason(path)?.let { reason ->
                    failed += path to reason
                    zip.closeEntry()
                    continue
                }
                // Only the text after the last dot is lowercased and compared: notes.MD passes,
                // while README has no dot, yields an empty extension and is ignored.
                if (!isDataFile(path)) {
                    ignored += path // 跳过的一律进报告
                    zip.closeEntry()
                    continue
                }
                // An oversized entry throws inside readBounded and is recorded here; its bytes are
                // never added to total.
                val bytes = try {
                    readBounded(zip, MAX_ENTRY_BYTES)
                } catch (e: IOException) {
                    failed += path to reasonOf(e)
                    null
                }
                if (bytes == null) { zip.closeEntry(); continue }
                total += bytes.size
                // A file of exactly 8 MB passes readBounded, so eight of them reach exactly 64 MB
                // and are allowed; a ninth pushes total over and stops the import before it is
                // written.
                if (total > MAX_TOTAL_BYTES) {
                    failed += path to "解压后超过 ${MAX_TOTAL_BYTES / 1024 / 1024} MB，已停止"
                    break
                }
                // Existence is checked only after the bytes are read, so skipped files still count
                // toward total.
                if (!overwrite) {
                    val exists = try {
                        workspace.exists(path)
                    } catch (e: Exception) {
                        failed += path to reasonOf(e)
                        zip.closeEntry()
                        continue
                    }
                    if (exists) {
                        skipped += path
                        zip.closeEntry()
                        continue
                    }
                }
                try {
                    // The String constructor replaces malformed UTF-8 sequences instead of
                    // failing.
                    workspace.write(path, String(bytes, Charsets.UTF_8))
                    copied += path
                } catch (e: Exception) {
                    failed += path to reasonOf(e)
                }
                zip.closeEntry()
            }
        }
        CopyReport(written = copied, skipped = skipped, failed = failed, ignored = ignored)
    }

    /** 剥掉统一的根前缀（导出格式对称）；根本身返回 null（不是文件）。 */
    private fun stripRoot(name: String): String? {
        val root = WorkspaceLayout.ROOT
        // A bare entry named exactly ROOT has no slash, so it is the root itself rather than a
        // file inside it.
        if (name == root) return null
        val prefix = "$root/"
        return if (name.startsWith(prefix)) name.removePrefix(prefix) else name
    }

    /** 系统自动生成的杂文件（`__MACOSX`、`.DS_Store` 等）。 */
    private fun isJunk(path: String): Boolean {
        val segs = path.split('/')
        if ("__MACOSX" in segs) return true
        val base = segs.last()
        return base == ".DS_Store" || base == "Thumbs.db" || base == "desktop.ini" ||
            base.startsWith("._") // macOS 资源分支
    }

    private fun isDataFile(path: String): Boolean =
        path.substringAfterLast('.', "").lowercase(Locale.ROOT) in DATA_EXTENSIONS

    /** 返回拒绝原因；null = 放行。 */
    private fun rejectReason(path: String): String? = when {
        // The first matching case supplies the reason: C:/x reports the ':' case, and /a/../b
        // reports an absolute path.
        path.startsWith("/") -> "是绝对路径"
        path.contains(':') -> "带盘符或协议头"
        path.split('/').any { it == ".." } -> "带 .. 段"
        path.any { it.isISOControl() } -> "文件名里有控制字符"
        else -> null
    }

    /** 读到上限即停（zip bomb 防线）；超限抛 IOException 转失败条目。 */
    private fun readBounded(zip: ZipInputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val read = zip.read(buffer)
            if (read < 0) break
            out.write(buffer, 0, read)
            // The check runs after each chunk, so the buffer can grow to at most limit plus 8 KB;
            // exactly limit bytes pass, and one byte more fails.
            if (out.size() > limit) {
                throw IOException("单个文件超过 ${limit / 1024 / 1024}")
            }
        }
        return out.toByteArray()
    }

    /** 把失败条目的原因转成文本：优先异常信息，否则异常类名。 */
    private fun reasonOf(e: Exception): String = e.message?.takeIf { it.isNotBlank() } ?: e::class.simpleName.orEmpty()

    private companion object {
        // Three limits: 2,000 entries, 8 MiB per file and 64 MiB in total, with the total held as
        // a Long to match the running sum.
        const val MAX_ENTRIES = 2_000
        const val MAX_ENTRY_BYTES = 8 * 1024 * 1024
        const val MAX_TOTAL_BYTES = 64L * 1024 * 1024

        /** 导入接受的扩展名——别的一律跳过，不伪装成写入成功。 */
        val DATA_EXTENSIONS = setOf("md", "markdown", "html", "htm", "txt")
    }
}
