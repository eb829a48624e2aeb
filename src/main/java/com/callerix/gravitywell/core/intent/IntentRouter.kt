/*
 * Routes a typed command to an Intent using plain substring and regex checks tried in a fixed
 * order, so the first match wins and anything unmatched opens the radar subsystem. The initialized
 * flag is fixed at construction and only changes how the initialize keyword resolves.
 */
package com.callerix.gravitywell.core.intent

import com.callerix.gravitywell.core.skill.SubsystemId

/**
 * 母体纯函数意图路由：手动命令字面量匹配。
 */
class IntentRouter(
    private val initialized: Boolean,
) {
    fun route(input: String): Intent {
        val text = input.trim()
        if (text.isEmpty()) return Intent.Home

        // Quit wins over every later check.
        if (QUIT_ANY.any { text.contains(it) }) return Intent.Quit

        if (text.contains("初始化")) {
            // Once initialized, the initialize keyword falls back to Home.
            return if (initialized) Intent.Home else Intent.Initialize
        }

        interventionMode(text)?.let { return Intent.Intervention(it) }
        ADD_TODO.find(text)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }?.let {
            return Intent.AddTodo(it)
        }

        if (EXECUTION_ANY.any { text.contains(it) }) return Intent.Open(SubsystemId.EXECUTION)
        if (COMMITTEE_ANY.any { text.contains(it) }) return Intent.Open(SubsystemId.COMMITTEE)
        if (EXPLORATION_ANY.any { text.contains(it) }) return Intent.Open(SubsystemId.EXPLORATION)
        // Only the bare start word, ignoring trailing punctuation, opens exploration.
        if (text.trim('。', '！', '!') == "开始") return Intent.Open(SubsystemId.EXPLORATION)

        return Intent.Open(SubsystemId.RADAR)
    }

    private fun interventionMode(text: String): String? {
        val marker = "我陷入了"
        val index = text.indexOf(marker)
        if (index < 0) return null
        return text.substring(index + marker.length).trim()
            .trimStart('：', ':', '，', ',')
            .trimEnd('。', '！', '!', '，', ',')
            .trim()
    }

    private companion object {
        val QUIT_ANY = listOf("退出", "再见", "结束")

        val EXPLORATION_ANY = listOf("勘探", "铁律", "探索")

        val COMMITTEE_ANY = listOf("委员会", "季度会议", "开会", "复盘")

        val EXECUTION_ANY = listOf("执行", "导航图", "看板")

        val ADD_TODO = Regex("""^(?:加个?待办|添加待办|待办)[：:\s]*(.+)$""")
    }
}
