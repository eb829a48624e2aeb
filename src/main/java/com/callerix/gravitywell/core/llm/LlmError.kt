/*
 * Defines a closed set of request failures whose exception message is user-facing text, built in
 * each subclass's constructor call, while raw fields such as status, detail and endpoint stay
 * readable for callers. LlmErrors.fromHttp maps HTTP statuses onto these subclasses. Transport
 * exceptions go through toNetworkError, which picks a NetworkKind from the exception type and lets
 * that kind compose the message with the endpoint.
 */
package com.callerix.gravitywell.core.llm

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * 可读的请求错误。消息文本直接面向用户。
 */
sealed class LlmError(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /**
     * The message is the detail text unchanged.
     */
    class NotConfigured(val detail: String) : LlmError(detail)

    /** 401 token 无效/已过期；403 token 无权访问该模型。 */
    class Unauthorized(
        val status: Int,
        val baseUrl: String,
        val detail: String,
    ) : LlmError(
        when (status) {
            /**
             * Only 401 and 403 get their own wording and any other status uses the generic line;
             * every variant then appends the endpoint and the server detail, so a 403 gives the
             * permission line, then the base URL, then the detail.
             */
            401 -> "API Key 无效或已失效（HTTP 401）。请到设置页检查 Key。"
            403 -> "这个 Key 没有访问该模型的权限（HTTP 403）。"
            else -> "鉴权被拒（HTTP $status）。"
        } + "\n端点：$baseUrl" + "\n服务端说：$detail",
    )

    /** 404：找不到模型，提示用户探测该端点可用的模型名。 */
    class ModelNotFound(
        val model: String,
        val modelsUrl: String,
    ) : LlmError(
        "找不到模型「$model」。可以点「探测可用模型」列出该端点支持的模型名。",
    )

    /**
     * A null delay switches the message to the generic backoff wording instead of a seconds count.
     */
    class RateLimited(val retryAfterSeconds: Long?) : LlmError(
        when {
            retryAfterSeconds != null -> "触发限流，${retryAfterSeconds} 秒后自动重试。"
            else -> "触发限流，正在退避重试。"
        },
    )

    /** 402：余额不足。 */
    class InsufficientBalance(val baseUrl: String, val detail: String) : LlmError(
        "账户余额不足（HTTP 402）。请到服务商后台充值。\n端点：$baseUrl",
    )

    /** 413，或 400 + "too long"：输入上下文超过了模型窗口。 */
    class TooLong(val status: Int, val detail: String) : LlmError(
        "内容超出模型上下文长度，已自动缩减提示词。若反复出现，请在设置页手动锁定更低的提示词等级。",
    )

    /** 模型以 stop_reason 拒绝了请求。 */
    class Refused(val stopReason: String) : LlmError(
        "模型拒绝了这次请求（stop_reason=$stopReason）。可以换个说法再试。",
    )

    /**
     * Catch-all for statuses that fromHttp does not place elsewhere; the server detail is shown
     * verbatim.
     */
    class BadRequest(val status: Int, val detail: String) : LlmError(
        "请求被拒绝（HTTP $status）：$detail",
    )

    class ServerBusy(val status: Int, val detail: String) : LlmError(
        "服务端繁忙（HTTP $status），已重试仍未成功，稍后再试。",
    )

    /** 输出触发了 max_tokens 上限，内容不完整。 */
    class OutputLimit(
        val maxTokens: Int,
        val receivedChars: Int,
    ) : LlmError(
        "输出达到长度上限（max_tokens=$maxTokens），内容不完整。" +
            "已保留收到的 $receivedChars 字。" +
            "到设置页把这组端点的输出上限调大，或者把任务拆小一点再试。",
    )

    /**
     * Keeps the count of characters received before the connection broke so the message can report
     * it.
     */
    class Truncated(val receivedChars: Int) : LlmError(
        "连接在回复完成前中断，已保留收到的 $receivedChars 字。可以重新生成。",
    )

    enum class NetworkKind {
        DNS,
        CONNECTION,
        TLS,
        TIMEOUT,
        OTHER,
        ;

        // Each kind supplies its own sentence and the endpoint line is appended after it, so every
        // network message ends with the base URL.
        fun explain(baseUrl: String): String = when (this) {
            DNS -> "解析不了这个域名。检查地址有没有拼错，或者当前网络是否正常。"
            CONNECTION -> "连不上该地址，连接被拒绝或重置。这类端点通常需要代理。"
            TLS -> "证书校验失败。可能是中转站用了自签证书，或证书已过期。"
            TIMEOUT -> "连接超时。"
            OTHER -> "网络错误。"
        } + "\n端点：$baseUrl"
    }

    /**
     * The original exception is kept as the cause, so its stack trace survives while the message
     * stays readable.
     */
    class Network(
        val kind: NetworkKind,
        val baseUrl: String,
        cause: Throwable,
    ) : LlmError(kind.explain(baseUrl), cause)

    class Protocol(val detail: String) : LlmError("响应格式异常：$detail")
    class Cancelled : LlmError("已取消")
}

/**
 * 按异常类型归类网络错误。
 */
fun Throwable.toNetworkError(baseUrl: String): LlmError.Network = LlmError.Network(
    kind = when (this) {
        is UnknownHostException -> LlmError.NetworkKind.DNS
        is SSLException -> LlmError.NetworkKind.TLS
        is SocketTimeoutException -> LlmError.NetworkKind.TIMEOUT
        // ConnectException 与 "Connection reset" 都是 IOException 的子类，
        // 放在 SSL/timeout 之后兜住。
        is IOException -> LlmError.NetworkKind.CONNECTION
        else -> LlmError.NetworkKind.OTHER
    },
    baseUrl = baseUrl,
    cause = this,
)
