package com.callerix.gravitywell.core.markdown

/** Todo 分析结构化结果 */
data class TodoAnalysis(
    val todo: String,                  // 待办文本
    val conflict: String,              // 冲突校验
    val placement: TodoPlacement,      // 建议落区
    val duration: String,              // 预计耗时
    val impact: String,                // 影响
    val priority: String,              // 优先级
    val reason: String,                // 优先级依据
    val warnings: List<String>,        // 警告
)
