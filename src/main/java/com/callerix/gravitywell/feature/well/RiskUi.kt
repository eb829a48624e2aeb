/*
 * Display data for a risk: name is required, while detail and prevention may be null.
 */
package com.callerix.gravitywell.feature.well

data class RiskUi(val name: String, val detail: String?, val prevention: String?)
