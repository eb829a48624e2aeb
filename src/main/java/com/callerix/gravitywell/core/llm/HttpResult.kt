/*
 * Describes one HTTP call's outcome: a response body, a failed response with its status, body and
 * raw Retry-After text, or an I/O error.
 */
package com.callerix.gravitywell.core.llm

import java.io.IOException

sealed interface HttpResult {
    data class Ok(val body: String) : HttpResult
    data class Failure(
        val status: Int,
        val body: String,
        val retryAfterHeader: String?,
    ) : HttpResult
    data class TransportFailure(val cause: IOException) : HttpResult
}
