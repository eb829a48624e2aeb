/*
 * Orders prompt content levels from richest to leanest. degrade steps by ordinal, so the entries
 * must stay in FULL, DISTILLED, MINIMAL order.
 */
package com.callerix.gravitywell.core.prompt

/** 系统提示内容档位，可逐档降级。 */
enum class PromptTier(val label: String) {
    FULL("完整"),
    DISTILLED("精简"),
    MINIMAL("极简");

    /** 下一档（越降越少），已在末档则不变。 */
    fun degrade(): PromptTier = entries.getOrElse(ordinal + 1) { MINIMAL }

    val canDegrade: Boolean get() = this != MINIMAL

    companion object {
        // 按上下文窗口大小选档：< 64K 极简 / < 200K 精简 / 其余完整。
        private const val FULL_FROM = 200_000
        private const val MINIMAL_BELOW = 64_000

        /**
         * Both thresholds are strict. 63,999 gives MINIMAL, 64,000 gives DISTILLED, and 200,000
         * gives FULL.
         */
        fun forContextWindow(contextWindow: Int): PromptTier = when {
            contextWindow < MINIMAL_BELOW -> MINIMAL
            contextWindow < FULL_FROM -> DISTILLED
            else -> FULL
        }
    }
}
