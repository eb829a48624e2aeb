/*
 * Display data for a rule: name is required, while freq and status may be null.
 */
package com.callerix.gravitywell.feature.well

data class RuleUi(val name: String, val freq: String?, val status: String?)
