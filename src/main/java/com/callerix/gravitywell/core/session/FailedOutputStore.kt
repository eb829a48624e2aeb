package com.callerix.gravitywell.core.session

import java.io.File
import java.time.Clock
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves raw model text that failed, as a timestamped file in [dir]. A store fault never becomes
 * the run's problem.
 */
class FailedOutputStore(
    private val dir: File,
    private val clock: Clock = Clock.systemDefaultZone(),
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /** The saved file's path, or null if the write failed. */
    suspend fun save(raw: String, label: String): String? =
        withContext(io) {
            // Any exception, from mkdirs, the clock or the write, turns into null instead of
            // reaching the run.
            runCatching {
                dir.mkdirs()
                val stamp =
                    STAMP.format(clock.instant().atZone(clock.zone))
                val file = File(dir, "$stamp-${label.sanitized()}.md")
                file.writeText(raw)
                file.absolutePath
            }.getOrNull()
        }

    /**
     * Keeps only letters, digits, '-' and '_', so "plan v2!" becomes "planv2"; a label with none
     * of these falls back to "output".
     */
    private fun String.sanitized(): String =
        filter { it.isLetterOrDigit() || it == '-' || it == '_' }.ifEmpty { "output" }

    private companion object {
        /**
         * Second resolution with no separators, so the name holds no characters awkward in file
         * names.
         */
        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
    }
}
