/*
 * Implements Workspace on an Android Storage Access Framework document tree, running every
 * operation on the injected io dispatcher. Each path is split on '/' or '\', empty segments are
 * dropped, any ".." is rejected, and the path is resolved from the tree root by findFile, which
 * creates missing parts only for write. read and write move the bytes as UTF-8 through the content
 * resolver, and append and existsNonEmpty are built on read. No state is kept between calls: the
 * root DocumentFile is fetched again each time.
 */
package com.callerix.gravitywell.core.workspace

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.FileNotFoundException
import java.io.IOException

/**
 * 基于 SAF 的实现：tree URI + DocumentFile API，操作为 suspend（在 IO 调度器上执行）。
 */
class SafWorkspace(
    private val context: Context,
    private val treeUri: Uri,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : Workspace {

    override suspend fun read(path: String): String? = withContext(io) {
        // A missing path, a directory, or a stream the resolver cannot open all give null rather
        // than an error.
        val doc = findFile(path, create = false) ?: return@withContext null
        if (!doc.isFile) return@withContext null
        context.contentResolver.openInputStream(doc.uri)?.use { stream ->
            stream.readBytes().toString(Charsets.UTF_8)
        }
    }

    override suspend fun write(path: String, content: String) = withContext(io) {
        val doc = findFile(path, create = true)
            ?: throw IOException("无法创建文件：$path")
        // Mode "wt" truncates the file, so a longer old file leaves no trailing bytes; a null
        // stream makes the elvis branch throw.
        context.contentResolver.openOutputStream(doc.uri, "wt")?.use { out ->
            out.write(content.toByteArray(Charsets.UTF_8))
        } ?: throw IOException("无法写入文件：$path")
    }

    override suspend fun append(path: String, content: String) = withContext(io) {
        // A missing file counts as empty, and the whole file is rewritten: "ab" plus "c" writes
        // "abc".
        val current = read(path) ?: ""
        write(path, current + content)
    }

    override suspend fun list(dir: String): List<String> = withContext(io) {
        val d = findFile(dir, create = false) ?: return@withContext emptyList()
        if (!d.isDirectory) return@withContext emptyList()
        // Only direct child files are listed, with subdirectories and entries without a name left
        // out.
        d.listFiles()
            .filter { it.isFile }
            .mapNotNull { it.name }
            .sorted()
    }

    override suspend fun ensureDir(dir: String) = withContext(io) {
        // 拒绝 `..`，守住工作区沙箱边界。
        val segments = dir.replace('\\', '/').split('/').filter { it.isNotEmpty() }
        require(segments.isNotEmpty()) { "路径不能为空" }
        require(segments.none { it == ".." }) { dir }
        var current = DocumentFile.fromTreeUri(context, treeUri) ?: throw FileNotFoundException("$treeUri")
        for (seg in segments) {
            // 已有同名目录则沿用，否则（不存在或不是目录）新建目录。
            val existing = current.findFile(seg)?.takeIf { it.isDirectory }
            // A same-named entry that is not a directory is not reused, so a new directory is
            // requested next to it.
            current = existing ?: current.createDirectory(seg) ?: throw IOException("无法创建目录：$dir")
        }
    }

    override suspend fun walk(): List<String> = withContext(io) {
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: throw FileNotFoundException("$treeUri")
        val out = ArrayList<String>()

        fun visit(dir: DocumentFile, prefix: String) {
            for (child in dir.listFiles()) {
                val name = child.name ?: continue
                // 根目录（prefix 空）的子项不加前导 "/"，返回相对路径。
                val path = if (prefix.isEmpty()) name else "$prefix/$name"
                // Only files go into the result, so a tree holding notes/a.md yields "notes/a.md"
                // and no "notes" entry.
                if (child.isDirectory) visit(child, path) else out.add(path)
            }
        }

        visit(root, "")
        out.sorted()
    }

    override suspend fun exists(path: String): Boolean = withContext(io) {
        // True for directories as well as files.
        findFile(path, create = false) != null
    }

    override suspend fun existsNonEmpty(path: String): Boolean = withContext(io) {
        val doc = findFile(path, create = false)
        // Content that is only whitespace, such as "  \n", counts as empty.
        doc != null && doc.isFile && !read(path).isNullOrBlank()
    }

    override suspend fun delete(path: String) = withContext(io) {
        // A missing path is a no-op, and the delete result is ignored.
        findFile(path, create = false)?.delete()
        // Makes the lambda return Unit instead of the Boolean? from delete.
        Unit
    }

    /**
     * 拒绝 `..` 段，防止路径穿越；read/write/exists/delete 都经过这里。
     */
    private fun findFile(path: String, create: Boolean): DocumentFile? {
        val segments = path.replace('\\', '/').split('/').filter { it.isNotEmpty() }
        require(segments.isNotEmpty()) { "路径不能为空" }
        require(segments.none { it == ".." }) { path }
        var current: DocumentFile = DocumentFile.fromTreeUri(context, treeUri) ?: throw FileNotFoundException("$treeUri")
        for ((index, segment) in segments.withIndex()) {
            val isLast = index == segments.lastIndex
            val found = current.findFile(segment)
            val next = when {
                found != null -> found
                // Missing intermediate segments become directories, and only the last one becomes
                // a file.
                create -> if (isLast) {
                    current.createFile(mimeOf(segment), segment) ?: return null
                } else {
                    current.createDirectory(segment) ?: return null
                }
                else -> return null
            }
            current = next
        }
        // create 后核对实际文件名，不符则重命名为期望名。
        if (create && current.name != segments.last()) current.renameTo(segments.last())
        return current
    }

    /**
     * Suffixes match case-insensitively, so "README.MD" maps to text/markdown.
     */
    private fun mimeOf(name: String): String = when {
        name.endsWith(".md", ignoreCase = true) -> "text/markdown"
        name.endsWith(".html", ignoreCase = true) -> "text/html"
        name.endsWith(".json", ignoreCase = true) -> "application/json"
        else -> "application/octet-stream"
    }
}
