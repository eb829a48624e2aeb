package com.callerix.gravitywell.core.llm

/** 后端协议。 */
enum class LlmProtocol { ANTHROPIC, OPENAI_COMPAT }
