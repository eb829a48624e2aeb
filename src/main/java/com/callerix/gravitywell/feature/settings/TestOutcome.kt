/*
 * Sealed result of a connection test: the probed model list on success, or an error message on
 * failure.
 */
package com.callerix.gravitywell.feature.settings

import com.callerix.gravitywell.core.settings.EndpointSlot

/**
 * 测试连接结果。成功带回探到的模型清单，失败带回报错文案；[slot] 标明是哪个端点的结果。
 */
sealed interface TestOutcome {
    /**
     * Both variants override this, so any outcome can be routed to its endpoint without matching
     * on the variant.
     */
    val slot: EndpointSlot

    /** 联调成功：[models] 为探到的模型清单。 */
    data class Models(
        override val slot: EndpointSlot,
        val models: List<String>,
    ) : TestOutcome

    /** 联调失败：[message] 为报错文案。 */
    data class Failure(override val slot: EndpointSlot, val message: String) : TestOutcome
}
