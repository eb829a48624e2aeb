package com.callerix.gravitywell

import java.nio.file.Paths
import llmstandin.LlmStandIn

/** Starts the LLM stand-in from stubs/llm on a free port of 127.0.0.1. */
object StandIn {
    const val KEY = "test-key"
    const val ANTHROPIC_MODEL = "claude-sonnet-4-5"
    const val OPENAI_MODEL = "gpt-4o-mini"

    fun start(): LlmStandIn = LlmStandIn.start(
        0, KEY, listOf(ANTHROPIC_MODEL, OPENAI_MODEL), null,
        Paths.get("stubs/llm/standin.p12"), "standin".toCharArray(),
    )
}
