@file:JvmName("BoardHtmlExporterKt")

package com.callerix.gravitywell.feature.execution

import com.callerix.gravitywell.core.domain.well.TimelineStatus

/**
 * These values must be the CSS class names the board template styles.
 */
internal val TimelineStatus.htmlClass: String
    get() = when (this) {
        TimelineStatus.DONE -> "done"
        TimelineStatus.CURRENT -> "current"
        TimelineStatus.PLANNED -> "planned"
    }
