package com.callerix.gravitywell.core.settings

import com.callerix.gravitywell.core.llm.Effort
import com.callerix.gravitywell.core.llm.EndpointNormalization
import com.callerix.gravitywell.core.llm.EndpointNormalizer
import com.callerix.gravitywell.core.llm.LlmProtocol
import com.callerix.gravitywell.core.llm.ModelCapabilities
import com.callerix.gravitywell.core.prompt.PromptTier

/**
 * 一个端点槽的完整配置：用户粘贴的 URL + 协议 + 模型名，以及能力推断所需的设置。
 *
 * [rawUrl] 是用户实际粘贴的字符串（空串 = 未配置）；解析后的规范 chat 根见
 * `EndpointNormalizer`。
 */
data class EndpointConfig(
    val rawUrl: String = "",
    val protocol: LlmProtocol = LlmProtocol.ANTHROPIC,
    val model: String = ModelCapabilities.DEFAULT_GENERATION_MODEL,
    /** 单次输出 token 上限。 */
    val maxTokens: Int = DEFAULT_MAX_TOKENS,
    val effort: Effort? = null,
    /**
     * 用户手动锁定的能力档位。null = 自动推断（按模型）；
     * 非 null = 用户强制覆盖。
     */
    val lockedTier: PromptTier? = null,
    /**
     * maxTokens 手动钉死：true = [capabilities] 的输出上限取「模型能力表的输出上限」与 maxTokens 的较大者。
     * false = 默认，[capabilities] 完全按模型能力表。
     */
    val maxTokensOverride: Boolean = false,
) {
    /** 服务商接地层输出：有效 → chat 根 / 不可用 → 给用户的原因。 */
    val normalization: EndpointNormalization get() = EndpointNormalizer.normalize(rawUrl, protocol)

    /** 按当前模型推断的能力。 */
    val capabilities: ModelCapabilities get() {
        // Recomputed on every access. With the override on, a table limit of 4096 and maxTokens
        // 8192 give 8192, while a table limit of 32000 and maxTokens 8192 stay at 32000. The
        // override never lowers the limit.
        val base = ModelCapabilities.forModel(model, protocol)
        // 钉死时把 maxTokens 当地板：用户填的高值把能力表的输出上限往上抬。
        return if (maxTokensOverride) base.copy(maxOutputTokens = maxOf(base.maxOutputTokens, maxTokens)) else base
    }

    /** 解析成功时的 chat URL，否则为 null。 */
    val chatUrl: String? get() = (normalization as? EndpointNormalization.Valid)?.chatUrl

    /** 可发送：根解析成功 + 模型名非空。 */
    val isUsable: Boolean get() = normalization is EndpointNormalization.Valid && model.isNotBlank()

    companion object {
        // forSlot gives this to DEEP and COMMITTEE_MAX_TOKENS to QUICK; the constructor default is
        // also this value.
        const val DEFAULT_MAX_TOKENS = 8192
        /** 委员会单次输出上限。 */
        const val COMMITTEE_MAX_TOKENS = 4096

        /** 槽位的预设默认（ANTHROPIC + 槽位上限 + 槽位模型）。 */
        fun forSlot(slot: EndpointSlot): EndpointConfig = EndpointConfig(
            model = slot.defaultModel,
            maxTokens = when (slot) {
                // Only model and maxTokens vary by slot; the protocol stays at the ANTHROPIC
                // default.
                EndpointSlot.DEEP -> DEFAULT_MAX_TOKENS
                EndpointSlot.QUICK -> COMMITTEE_MAX_TOKENS
            },
        )
    }
}
