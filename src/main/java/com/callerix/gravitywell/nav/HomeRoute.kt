package com.callerix.gravitywell.nav

import kotlinx.serialization.Serializable

/**
 * Type-safe route objects.
 */
@Serializable
object HomeRoute
