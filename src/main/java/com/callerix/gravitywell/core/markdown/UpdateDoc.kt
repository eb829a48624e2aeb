/*
 * Groups three plain strings; unlike TopicResult, it has no serialization annotation.
 */
package com.callerix.gravitywell.core.markdown

data class UpdateDoc(val time: String, val trigger: String, val note: String)
