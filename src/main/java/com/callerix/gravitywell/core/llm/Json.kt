/*
 * Shares one lenient Json instance and a set of null-tolerant JsonElement readers that return null
 * on a missing field or wrong type instead of throwing.
 */
package com.callerix.gravitywell.core.llm

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 宽松 JSON：忽略未知键、宽松解析、不输出显式 null。 */
val llmJson: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    explicitNulls = false
}

// ---- JsonElement 探针（容错取字段）----

fun JsonElement?.asStr(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * Also reads quoted or padded numbers, so "42" and " 42 " both give 42, while fractions and null
 * give null.
 */
fun JsonElement?.asInt(): Int? = (this as? JsonPrimitive)?.content?.trim()?.toIntOrNull()

fun JsonElement?.asObj(): JsonObject? = this as? JsonObject

fun JsonElement?.asArr() = this as? JsonArray

/**
 * Accepts a null receiver, so lookups chain, as in obj.field("a").asObj().field("b").asStr().
 */
fun JsonObject?.field(key: String): JsonElement? = this?.get(key)
