/*
 * Sealed set of events a session run reports outward, so a when over RunEvent can cover each case
 * without an else branch. Every Failed field except message has a default, so a message alone
 * builds one.
 */
package com.callerix.gravitywell.core.session

import com.callerix.gravitywell.core.llm.LlmError

/** 会话运行中对外发出的事件。 */
sealed interface RunEvent {
    data class Delta(val text: String) : RunEvent

    /**
     * @property partialText 失败前已流出的模型输出，默认 `""`。
     */
    data class Failed(
        val message: String,
        val error: LlmError? = null,
        val partialText: String = "",
        // 原始输出落盘路径。
        val rawSavedAt: String? = null,
        val kind: FailureKind = FailureKind.OUTPUT,
    ) : RunEvent

    data class ArtifactWritten(val path: String, val summary: String) : RunEvent

    data class NeedsConfirmation(val confirmation: Confirmation) : RunEvent

    data class Completed(val text: String) : RunEvent
}
