/*
 * Stores the workspace on local disk under root. Every operation runs on the io dispatcher, passes
 * the caller's relative path through resolve, then acts once on the resulting File. Any new method
 * should call resolve before touching a File. walk needs no resolve because it starts from root
 * itself.
 */
package com.callerix.gravitywell.core.workspace

import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [Workspace] 的本地文件实现：把所有相对路径映射到 [root] 之下。
 *
 * 安全：每个入参相对路径在 [resolve] 中经过校验——拒绝空串、绝对路径、带盘符/协议的
 * 路径、任何 `..` 段，且规范化（canonical）后必须落在 [root] 之内，杜绝越出数据目录。
 */
class LocalWorkspace(
    private val root: File,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : Workspace {

    /**
     * A missing path or a directory gives null, but an invalid path still throws from resolve.
     */
    override suspend fun read(path: String): String? = withContext(io) {
        val f = resolve(path)
        if (!f.isFile) null else f.readText(Charsets.UTF_8)
    }

    override suspend fun write(path: String, content: String): Unit = withContext(io) {
        val f = resolve(path)
        // Creates any missing parent directories, so a nested path such as a/b/c.txt can be
        // written into an empty root.
        f.parentFile?.mkdirs()
        f.writeText(content, Charsets.UTF_8)
    }

    override suspend fun append(path: String, content: String): Unit = withContext(io) {
        val f = resolve(path)
        f.parentFile?.mkdirs()
        f.appendText(content, Charsets.UTF_8)
    }

    override suspend fun list(dir: String): List<String> = withContext(io) {
        val d = resolve(dir)
        // Returns only the names of plain files directly inside, sorted. A null listing becomes an
        // empty list.
        if (!d.isDirectory) emptyList()
        else d.listFiles()?.filter { it.isFile }?.map { it.name }?.sorted() ?: emptyList()
    }

    override suspend fun ensureDir(dir: String): Unit = withContext(io) {
        val d = resolve(dir)
        if (!d.isDirectory) d.mkdirs()
    }

    override suspend fun walk(): List<String> = withContext(io) {
        if (!root.isDirectory) emptyList()
        else root.walkTopDown()
            .filter { it.isFile }
            .map { it.relativeTo(root).invariantSeparatorsPath }
            .sorted()
            .toList()
    }

    override suspend fun exists(path: String): Boolean = withContext(io) {
        resolve(path).exists()
    }

    override suspend fun existsNonEmpty(path: String): Boolean = withContext(io) {
        val f = resolve(path)
        // The length check avoids reading empty files. A file holding only whitespace still counts
        // as empty.
        f.isFile && f.length() > 0 && f.readText(Charsets.UTF_8).isNotBlank()
    }

    override suspend fun delete(path: String): Unit = withContext(io) {
        val f = resolve(path)
        // A directory is removed with all its contents. A missing path does nothing.
        if (f.isDirectory) f.deleteRecursively() else f.delete()
    }

    /**
     * 将相对路径解析为 [root] 下的绝对 [File]，并强制越界防护。非法路径抛 [IllegalArgumentException] /
     * [IOException]。Windows 风格 `\` 视作路径分隔符。
     */
    private fun resolve(path: String): File {
        require(path.isNotBlank()) { "路径不能为空" }
        require(!path.startsWith("/") && !path.startsWith("\\")) { "拒绝绝对路径：$path" }
        require(!path.contains(":")) { "拒绝带盘符或协议头的路径：$path" }

        val normalized = path.replace('\\', '/')
        // After backslashes become slashes, a\..\b has a ".." segment and is rejected.
        require(normalized.split('/').none { it == ".." }) { "拒绝越界路径：$path" }

        val file = File(root, normalized)
        val rootCanon = root.canonicalPath
        val fileCanon = file.canonicalPath
        // Adding the separator stops a sibling such as /data2 from matching a root of /data.
        val ok = fileCanon == rootCanon || fileCanon.startsWith(rootCanon + File.separator)
        if (!ok) throw IOException("路径越出数据目录：$path")
        return file
    }
}
