@file:JvmName("LlmErrorKt")

package com.callerix.gravitywell.core.llm

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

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
