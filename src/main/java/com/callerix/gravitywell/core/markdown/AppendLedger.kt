package com.callerix.gravitywell.core.markdown

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A persistent ledger of appended entries.
 *
 * A checksum of {path, section, body} is recorded in `appended.txt` inside [dir] and never removed,
 * so as long as the file is not deleted by hand, the same entry is reported as seen.
 */
class AppendLedger(
    private val dir: File,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Null until the first load; after that the file is not read again by this instance.
     */
    private var cache: MutableSet<String>? = null
    private val mutex = Mutex()

    /** The SHA-256 checksum (hex) of the triple {path, section, trim(content)}. */
    fun key(path: String, section: String, content: String): String {
        // Trimming makes entries that differ only in outer whitespace share a key.
        val raw = "$path\n$section\n${content.trim()}"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // 32 digest bytes give 64 lowercase hex characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    suspend fun hasSeen(key: String): Boolean = mutex.withLock { load().contains(key) }

    /** Records the key; it is never deleted (unless the file is deleted by hand). */
    suspend fun mark(key: String) {
        mutex.withLock {
            // The set ignores duplicates, but every call appends a line, so the file can hold
            // repeats; load collapses them.
            load().add(key)
            withContext(io) {
                dir.mkdirs()
                file().appendText("$key\n", Charsets.UTF_8)
            }
        }
    }

    private fun file(): File = File(dir, "appended.txt")

    /**
     * Callers hold the mutex, so the cache check and assignment cannot interleave.
     */
    private suspend fun load(): MutableSet<String> {
        cache?.let { return it }
        return withContext(io) {
            // A missing file means an empty set; blank lines are skipped.
            val loaded = if (file().isFile) {
                file().readLines(Charsets.UTF_8)
                    .filter { it.isNotBlank() }
                    .toMutableSet()
            } else {
                mutableSetOf()
            }
            cache = loaded
            loaded
        }
    }
}
