package com.callerix.gravitywell.core.markdown

/** 章节：标题与正文 */
data class Section(val heading: String, val body: String)
