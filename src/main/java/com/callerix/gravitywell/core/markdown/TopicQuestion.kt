package com.callerix.gravitywell.core.markdown

/** 选题问题：slot 为位置，question 为问题文本 */
data class TopicQuestion(val slot: Int, val question: String)
