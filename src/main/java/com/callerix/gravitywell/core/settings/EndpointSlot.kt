package com.callerix.gravitywell.core.settings

import com.callerix.gravitywell.core.llm.ModelCapabilities

/**
 * 两个独立端点槽。各自独立的 URL、API Key、模型、协议。
 * - DEEP（深度对话）：生成，默认 Claude Opus
 * - QUICK（快速分析）：委员会分析，默认 Claude Sonnet
 */
enum class EndpointSlot(val label: String, val keyName: String, val defaultModel: String) {
    /**
     * keyName is the secret-store key; changing it orphans saved API keys.
     */
    DEEP("深度对话", "generation", ModelCapabilities.DEFAULT_GENERATION_MODEL),
    QUICK("快速分析", "committee", ModelCapabilities.DEFAULT_COMMITTEE_MODEL),
}
