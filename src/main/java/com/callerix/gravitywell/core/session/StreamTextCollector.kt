/*
 * Copies streamed text into a shared buffer and also forwards it as RunEvent.Delta, ignoring
 * non-text events and empty deltas.
 */
package com.callerix.gravitywell.core.session

import com.callerix.gravitywell.core.llm.LlmStreamEvent
import kotlinx.coroutines.flow.FlowCollector

/** 收集流文本到 buffer，同时把每段非空文本作为 Delta 事件推出去。 */
private class StreamTextCollector(
  private val buffer: StringBuilder,
  private val collector: FlowCollector<RunEvent>,
) : FlowCollector<LlmStreamEvent> {
  /**
   * The append comes before the emit, so the buffer already holds a delta when downstream receives
   * it.
   */
  override suspend fun emit(value: LlmStreamEvent) {
    if (value is LlmStreamEvent.TextDelta && value.text.isNotEmpty()) {
      buffer.append(value.text)
      collector.emit(RunEvent.Delta(value.text))
    }
  }
}
