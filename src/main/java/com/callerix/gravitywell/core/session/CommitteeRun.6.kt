package com.callerix.gravitywell.core.session

import com.callerix.gravitywell.core.llm.LlmError
import com.callerix.gravitywell.core.llm.LlmRequest
import com.callerix.gravitywell.core.llm.LlmStreamEvent
import com.callerix.gravitywell.core.settings.EndpointSlot
import kotlinx.coroutines.flow.FlowCollector

class CommitteeRun(
    private val gateway: ModelGateway,
    private val failedOutputs: FailedOutputStore,
) : SubsystemRun {

    /** 把流折叠成全文；这一步里出错视为失败，直接发失败事件。 */
    private suspend fun streamText(
        collector: FlowCollector<RunEvent>,
        slot: EndpointSlot,
        request: LlmRequest,
    ): String? {
        val buffer = StringBuilder()
        // Only LlmError is caught; other exceptions propagate with no Failed event.
        try {
            gateway.stream(slot, request).collect { event ->
                if (event is LlmStreamEvent.Text) buffer.append(event.delta)
            }
        } catch (error: LlmError) {
            // Pass the untrimmed text received before the error, so failure() stores it if not
            // blank.
            collector.emit(failure(error.message ?: "调用失败", buffer.toString()))
            // Null means a Failed event was already emitted.
            return null
        }
        // Only successful output is trimmed.
        return buffer.toString().trim()
    }

    /** 输出非空白时另存一份，再产出一个失败事件。 */
    private suspend fun failure(message: String, raw: String): RunEvent.Failed =
        RunEvent.Failed(
            message = message,
            rawOutput = raw,
            failedOutputRef = if (raw.isNotBlank()) failedOutputs.save(raw, "委员会") else null,
        )

    companion object
}
