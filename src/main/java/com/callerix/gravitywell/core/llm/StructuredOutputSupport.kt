package com.callerix.gravitywell.core.llm

/**
 * 协议适配器的结构化输出能力（按约束强度排列：原生 schema > JSON 对象 > 仅 prompt）。
 */
enum class StructuredOutputSupport { JSON_SCHEMA, JSON_OBJECT_ONLY, PROMPT_ONLY }
