/*
 * Serializable singleton route with no arguments; its type alone identifies the destination.
 */
package com.callerix.gravitywell.nav

import kotlinx.serialization.Serializable

@Serializable
object OnboardingRoute
