package com.callerix.gravitywell.core.llm

/** A sampling parameter a request may carry; [defaultValue] is the value the API assumes when it is absent. */
enum class SamplingParam(val defaultValue: Double?) {
    TEMPERATURE(1.0),
    TOP_P(1.0),
    TOP_K(null),
}
