/*
 * Holds the non-secret settings for the two endpoint slots and decides which slot a call actually
 * uses. effectiveSlot folds every request onto DEEP unless separateEndpoints is on, and configOf
 * then reads that slot's config. withConfig returns a copy with one slot replaced.
 */
package com.callerix.gravitywell.core.settings

/**
 * 非敏感设置。双端点（generation/committee）、各自的协议/模型。
 */
data class AppSettings(
    val deep: EndpointConfig = EndpointConfig.forSlot(EndpointSlot.DEEP),
    val quick: EndpointConfig = EndpointConfig.forSlot(EndpointSlot.QUICK),
    val lastGeneratedAt: Long? = null,
    val onboardingCompleted: Boolean = false,
    /**
     * 双端点开关：
     * - false（默认）→ 单端点模式：所有调用走 deep 槽，quick 槽的内容保留。
     * - true → 委员会（quick）/ 生成（deep）各走自己的端点。
     */
    val separateEndpoints: Boolean = false,
) {
    fun configOf(slot: EndpointSlot): EndpointConfig = when (slot) {
        EndpointSlot.DEEP -> deep
        EndpointSlot.QUICK -> quick
    }

    /**
     * 调用方请求的槽位被开关在“有效槽位”上重映射。
     * 单端点模式（separateEndpoints=false）下，所有调用都用 deep 槽。
     * 双端点模式原样透传。
     */
    fun effectiveSlot(slot: EndpointSlot): EndpointSlot =
        if (separateEndpoints) slot else EndpointSlot.DEEP

    /**
     * Returns a new instance, and the other slot is left untouched, so QUICK edits survive even
     * while single-endpoint mode ignores them.
     */
    fun withConfig(slot: EndpointSlot, config: EndpointConfig): AppSettings = when (slot) {
        EndpointSlot.DEEP -> copy(deep = config)
        EndpointSlot.QUICK -> copy(quick = config)
    }
}
