/*
 * Abstracts HTTP for user-entered endpoints: get and post suspend until a complete HttpResult is
 * ready, while stream hands back SSE chunks as a Flow.
 */
package com.callerix.gravitywell.core.llm

import kotlinx.coroutines.flow.Flow

/**
 * 用户自填地址的 HTTP 调用入口。
 */
interface HttpTransport {
    suspend fun get(url: String, headers: Map<String, String>): HttpResult
    suspend fun post(url: String, headers: Map<String, String>, jsonBody: String): HttpResult
    /** SSE 流：返回增量块的 Flow。 */
    fun stream(url: String, headers: Map<String, String>, jsonBody: String): Flow<StreamChunk>
}
