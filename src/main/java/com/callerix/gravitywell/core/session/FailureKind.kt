/*
 * Defines three failure categories as plain constants, carrying no data or behavior.
 */
package com.callerix.gravitywell.core.session

enum class FailureKind {
    OUTPUT,
    PRECONDITION,
    CONFLICT,
}
