/*
 * Serializable route with one optional string argument, mode, which is null when not given.
 */
package com.callerix.gravitywell.nav

import kotlinx.serialization.Serializable

@Serializable
data class InterventionRoute(val mode: String? = null)
