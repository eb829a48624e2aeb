package com.callerix.gravitywell.core.workspace

import java.time.LocalDate

/**
 * Names and relative paths (POSIX separators) of the files and folders in the Gravity Well
 * workspace.
 */
object WorkspaceLayout {

    /** The Gravity Well root folder name. */
    const val ROOT = "引力井数据"

    /**
     * Folder for the daily logs. log() names each file with LocalDate's ISO form (year-month-day),
     * so the files sort by date.
     */
    const val LOG_DIR = "运营日志"
    /**
     * Folder for quarterly minutes. meeting() names files `<date>-Q<quarter>.md`, and quarter is
     * not range-checked.
     */
    const val MEETING_DIR = "季度会议"

    /** Log index. */
    const val LOG_INDEX = "运营日志.md"

    /** The directories created when the workspace is set up. */
    val DIRECTORIES: List<String> = listOf(LOG_DIR, MEETING_DIR)

    /**
     * Its template asset is Scaffold.PROFILE_TEMPLATE.
     */
    const val PROFILE = "个人信息.md"

    /** Exploration state. */
    const val EXPLORATION_STATE = "勘探状态.md"

    /**
     * Its template asset is Scaffold.IRON_RULES_TEMPLATE.
     */
    const val IRON_RULES = "铁律.md"

    /** Exploration record. */
    const val EXPLORATION_LOG = "勘探记录.md"
    /** Intervention record. */
    const val INTERVENTION_LOG = "干预记录.md"
    /** Execution tasks. */
    const val EXECUTION_TASKS = "执行任务.md"
    /** Static board page. */
    const val BOARD_HTML = "执行看板.html"
    /** Committee roster. */
    const val COMMITTEE_ROSTER = "委员会阵容.md"

    /** Date-named daily operation log: `运营日志/<date>.md`. */
    fun log(date: LocalDate): String = "$LOG_DIR/$date.md"

    /** Quarterly meeting minutes: `季度会议/<date>-Q<n>.md`. */
    fun meeting(date: LocalDate, quarter: Int): String = "$MEETING_DIR/$date-Q$quarter.md"

    /** Template asset paths used to seed the workspace. */
    object Scaffold {
        /** Template for `个人信息.md`. */
        const val PROFILE_TEMPLATE = "templates/profile-template.md"

        /** Template for `运营日志.md`. */
        const val LOG_INDEX_TEMPLATE = "templates/log-index-template.md"

        /** Template for `铁律.md`. */
        const val IRON_RULES_TEMPLATE = "templates/iron-rules-template.md"
    }
}
