/*
 * Formats a week count as text. Whole values print through Long, so 12.0 shows as "12".
 */
package com.callerix.gravitywell.core.domain.well

/** 周数展示：整数不带小数点，分数保留原值（`8` / `2.2`），非有限值显示 `—`。 */
object WellFormat {
    fun weeks(value: Double): String = when {
        value.isNaN() || value.isInfinite() -> "—"
        value % 1.0 == 0.0 -> value.toLong().toString()
        else -> value.toString()
    }
}
