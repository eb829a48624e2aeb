/*
 * Turns a user's to-do text into a placement request by asking the quick endpoint about it against
 * the current board, then keeps the parsed analysis on the run and emits a confirmation request.
 * Control runs from input checks through one model call and one parse, and each failure path emits
 * an event and returns before the run's pending state is touched.
 */
package com.callerix.gravitywell.core.session

import com.callerix.gravitywell.core.llm.LlmError
import com.callerix.gravitywell.core.llm.LlmMessage
import com.callerix.gravitywell.core.llm.LlmRequest
import com.callerix.gravitywell.core.markdown.ExecutionParsers
import com.callerix.gravitywell.core.markdown.ParseResult
import com.callerix.gravitywell.core.settings.EndpointSlot
import kotlinx.coroutines.flow.FlowCollector

/**
 * 用户加一件事，AI 理成一个放置请求（[TodoAnalysis]），再挂起等用户确认。
 *
 * 走快速档。挂在 [ExecutionRun] 上，读 [load]/[snapshotPaths] 等内部成员。
 */
internal suspend fun ExecutionRun.analyzeTodoEvents(rawInput: String, collector: FlowCollector<RunEvent>) {
    val todo = rawInput.trim()
    // Whitespace-only input counts as empty, so nothing is sent to the model.
    if (todo.isEmpty()) {
        collector.emit(RunEvent.Failed("先写下要加的事。"))
        return
    }
    val board = load()?.document
    // Without a loaded board there is nothing to place the to-do against, so this is reported as a
    // precondition failure.
    if (board == null) {
        collector.emit(RunEvent.Failed("还没有导航图，先生成一张再说。", kind = FailureKind.PRECONDITION))
        return
    }

    val slot = EndpointSlot.QUICK
    val config = gateway.config(slot)
    val text: String
    try {
        val out = gateway.complete(
            slot = slot,
            request = LlmRequest(
                model = config.model,
                messages = listOf(
                    snapshots.build(snapshotPaths()),
                    LlmMessage(LlmMessage.Role.USER, todoPrompt(todo, board)),
                ),
                maxTokens = config.maxTokens,
                system = assembler.system(id, tier = gateway.tier(slot)),
            ),
        )
        text = textOf(out)
    } catch (e: LlmError) { collector.emit(failure(e.message ?: "调用失败", error = e, raw = "")); return }

    // On a parse failure the model text is kept as raw; parsing also receives the trimmed to-do.
    val analysis = when (val parsed = ExecutionParsers.parseTodoAnalysis(text, todo)) {
        is ParseResult.Failed -> { collector.emit(failure("这次的待办分析格式不对：${parsed.reason}", error = null, raw = text)); return }
        is ParseResult.Ok -> parsed.value
    }

    // 挂着等确认。
    pendingTodo = analysis
    pending = TodoConfirmation.of(analysis)
    lastNotices = analysis.warnings
    // The non-null assertion holds because pending was assigned two lines above.
    collector.emit(RunEvent.NeedsConfirmation(pending!!))
}
