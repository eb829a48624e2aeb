/*
 * Carries the outcome of endpoint normalization: either the cleaned base with its
 * protocol-specific URLs, or a message to show the user.
 */
package com.callerix.gravitywell.core.llm

sealed interface EndpointNormalization {
    data class Valid(
        val protocol: LlmProtocol,
        val base: String,
        val chatUrl: String,
        val modelsUrl: String,
        val countTokensUrl: String?,
    ) : EndpointNormalization
    data class Invalid(val message: String) : EndpointNormalization
}
