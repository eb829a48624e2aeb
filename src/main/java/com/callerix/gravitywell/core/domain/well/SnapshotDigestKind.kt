/*
 * Kinds of quick-reference digest snapshots, each pairing a display name with a default file name
 * that is that name plus ".md".
 */
package com.callerix.gravitywell.core.domain.well

import kotlinx.serialization.Serializable

/**
 * 速查摘要快照类型（领域层 UI 无关）：展示名与默认文件名。
 */
@Serializable
enum class SnapshotDigestKind(val displayName: String, val defaultFileName: String) {
    IRON_RULE("铁律", "铁律.md"),
    PROFILE("个人信息", "个人信息.md"),
    RADAR_LOG("运营日志", "运营日志.md"),
    COMMITTEE("季度会议", "季度会议.md"),
    EXPLORATION("勘探记录", "勘探记录.md"),
}
