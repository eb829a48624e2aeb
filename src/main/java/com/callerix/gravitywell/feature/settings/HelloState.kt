/*
 * Holds the state of a hello request for one endpoint slot: its run flag, text, error and model.
 */
package com.callerix.gravitywell.feature.settings

import com.callerix.gravitywell.core.settings.EndpointSlot

/**
 * The defaults describe an idle state, with no slot set and empty text.
 */
data class HelloState(
  val slot: EndpointSlot? = null,
  val running: Boolean = false,
  val text: String = "",
  val error: String? = null,
  val model: String? = null,
)
