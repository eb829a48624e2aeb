/*
 * Keeps one JSON file per session, named by its id inside dir, and runs all file work on io. save
 * writes a temp file and then renames it into place, while load and list return null for, or skip,
 * files that fail to decode.
 */
package com.callerix.gravitywell.core.session

import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.text.Charsets

/**
 * 会话持久化：每个会话一份 JSON，存于 [dir]，可读档、列出、删除。
 * 读写在 [io] 上执行，写用「临时文件 + 改名」防半截坏档。
 */
class SessionStore(
    private val dir: File,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * ignoreUnknownKeys lets files with fields the class lacks still decode.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

    /** 保存（覆盖同 id 旧档）。 */
    suspend fun save(state: SessionState) = withContext(io) {
        dir.mkdirs()
        val target = File(dir, "${state.id}.json")
        // A name ending in .json.tmp is never picked up by list, which keeps only names ending in
        // .json.
        val tmp = File(dir, "${state.id}.json.tmp")
        tmp.writeText(json.encodeToString(state), Charsets.UTF_8)
        // If renaming over an existing file fails, the old file is deleted and the rename is tried
        // again.
        if (!tmp.renameTo(target)) {
            target.delete()
            tmp.renameTo(target)
        }
    }

    /** 读档；不存在或解析失败返回 null。 */
    suspend fun load(id: String): SessionState? = withContext(io) {
        val f = File(dir, "$id.json")
        if (!f.isFile) return@withContext null
        runCatching { json.decodeFromString<SessionState>(f.readText(Charsets.UTF_8)) }.getOrNull()
    }

    /** 列出所有会话，按更新时间降序。 */
    suspend fun list(): List<SessionState> = withContext(io) {
        (dir.listFiles() ?: emptyArray())
            .filter { it.isFile && it.name.endsWith(".json") }
            .mapNotNull { runCatching { json.decodeFromString<SessionState>(it.readText(Charsets.UTF_8)) }.getOrNull() }
            .sortedByDescending { it.updatedAt }
    }

    /** 删除一个会话。 */
    suspend fun delete(id: String) {
        withContext(io) { File(dir, "$id.json").delete() }
    }
}
