/*
 * Turns raw HTTP failures into LlmError values. fromHttp first pulls a readable detail from the
 * body via extractMessage, then picks a subclass by status, using that detail again to tell
 * context-overflow 400s from other bad requests. The object holds no state; parseRetryAfter and
 * extractModelIds are independent helpers for a header value and a models-list body.
 */
package com.callerix.gravitywell.core.llm

import java.io.IOException
import kotlinx.serialization.json.JsonObject

/**
 * HTTP 错误的归类与错误体解析。
 */
object LlmErrors {

    /** Retry-After 可能给负数或天文数字，非法值当没给处理。 */
    fun parseRetryAfter(header: String?): Long? =
        header?.trim()?.toLongOrNull()?.takeIf { it in 0L..3600L }

    /**
     * Branch order matters only for 400: a 400 whose detail contains a too-long marker becomes
     * TooLong, and any other 400 falls to BadRequest, as do unlisted codes such as 422.
     */
    fun fromHttp(status: Int, body: String, baseUrl: String, model: String, modelsUrl: String): LlmError {
        val detail = extractMessage(body)
        return when {
            status == 401 || status == 403 -> LlmError.Unauthorized(status, baseUrl, detail)
            status == 404 -> LlmError.ModelNotFound(model, modelsUrl)
            // 408 按网络超时处理。
            status == 408 -> LlmError.Network(LlmError.NetworkKind.TIMEOUT, baseUrl, IOException(detail))
            status == 402 -> LlmError.InsufficientBalance(baseUrl, detail)
            status == 429 -> LlmError.RateLimited(null)
            status == 413 || (status == 400 && isTooLong(detail)) -> LlmError.TooLong(status, detail)
            // 5xx 归为服务端繁忙。
            status in 500..599 -> LlmError.ServerBusy(status, detail)
            else -> LlmError.BadRequest(status, detail)
        }
    }

    /** 依次尝试 error.message、error、顶层 message，都没有则取原文前 300 字。 */
    fun extractMessage(body: String): String {
        val t = body.trim()
        // A blank body gets a fixed placeholder so the detail is never empty.
        if (t.isEmpty()) return "（服务端没有返回错误详情）"
        // Non-JSON text or a non-object root leaves root null and falls through to the raw-text
        // fallback.
        val root = runCatching { llmJson.parseToJsonElement(t) }.getOrNull()?.asObj()
        if (root != null) {
            // {"error": {"message": "..."}}  或 {"error": "..."}
            val err = root.field("error")
            // If error is an object without a usable message, the string branch is skipped and the
            // top-level message is tried next.
            if (err is JsonObject) err.field("message").asStr()?.takeIf { it.isNotBlank() }?.let { return it }
            else err.asStr()?.takeIf { it.isNotBlank() }?.let { return it }
            // 有些中转把 message 放在顶层。
            root.field("message").asStr()?.takeIf { it.isNotBlank() }?.let { return it }
        }
        // Caps raw text at 300 characters, so a long HTML error page is shown only as its first
        // 300.
        return t.take(300)
    }

    /** 错误详情里表示输入超长的关键词。 */
    private val TOO_LONG_MARKERS = listOf(
        "too long", "too many tokens", "maximum context length",
        "context_length_exceeded", "reduce the length",
    )

    /**
     * Matching ignores case because the detail is lowercased and every marker is already
     * lowercase.
     */
    private fun isTooLong(detail: String) = detail.lowercase().let { s ->
        TOO_LONG_MARKERS.any { s.contains(it) }
    }

    /**
     * OpenAI 兼容 /models 的通用解析：{"data":[{"id":"..."}, ...]}。
     */
    fun extractModelIds(body: String): List<String> {
        // A parse failure or a non-object root yields an empty list instead of throwing; entries
        // without a string id, or with a blank id, are dropped.
        val root = runCatching { llmJson.parseToJsonElement(body) }.getOrNull()?.asObj() ?: return emptyList()
        return root.field("data").asArr().orEmpty()
            .mapNotNull { it.asObj().field("id").asStr() }
            .filter { it.isNotBlank() }
    }
}
