package com.callerix.gravitywell.feature.settings

/**
 * 传输流程的可观察状态。[running]、[error]、[backup] 各自独立，并非互斥状态。
 */
data class TransferState(
    /** 正在进行的传输方向；空闲时为 null。 */
    val direction: TransferDirection? = null,
    /** 是否正在执行导出/导入。 */
    val running: Boolean = false,
    /** 成功摘要。 */
    val summary: String? = null,
    /** 失败报错。 */
    val error: String? = null,
    /** 撤销用的备份快照。 */
    val backup: String? = null,
) {
    /** 撤销可点：有备份且非运行中。 */
    val canUndo: Boolean get() = backup != null && !running
}
