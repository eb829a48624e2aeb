/*
 * Transfer direction, export or import, each carrying the text shown to the user.
 */
package com.callerix.gravitywell.feature.settings

/** 传输方向，[label] 为展示文案。 */
enum class TransferDirection(val label: String) {
    EXPORT("导出"),
    IMPORT("导入"),
}
