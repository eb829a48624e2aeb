/*
 * Serializable singleton route carrying no arguments, so its type alone identifies the
 * destination.
 */
package com.callerix.gravitywell.nav

import kotlinx.serialization.Serializable

@Serializable
object RadarRoute
