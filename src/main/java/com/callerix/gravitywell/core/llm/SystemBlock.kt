package com.callerix.gravitywell.core.llm

/**
 * 一块 system 指令。
 *
 * @property cacheBreakpoint 是否在本块末端落一个 prompt-cache 断点。由上层显式决定，core 不做推断。
 */
data class SystemBlock(
    val text: String,
    val cacheBreakpoint: Boolean = false,
)
