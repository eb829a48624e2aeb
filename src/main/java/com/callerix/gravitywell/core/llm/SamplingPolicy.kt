package com.callerix.gravitywell.core.llm

/**
 * Which sampling surface a model has; decides whether a sampling parameter is transmitted at all.
 */
enum class SamplingPolicy {
    /** Any in-range value is accepted. */
    ANY_VALUE,

    /** Only the parameter's default value is accepted. */
    DEFAULT_ONLY,

    /** The parameter is not accepted at all. */
    UNSUPPORTED;

    /** Whether this policy allows [param] at [value]. */
    fun allows(param: SamplingParam, value: Double): Boolean =
        when (this) {
            ANY_VALUE -> true
            // A parameter without a default is never allowed. Equality is exact on Double, so
            // 0.7000001 fails against a default of 0.7.
            DEFAULT_ONLY -> param.defaultValue != null && value == param.defaultValue
            UNSUPPORTED -> false
        }
}
