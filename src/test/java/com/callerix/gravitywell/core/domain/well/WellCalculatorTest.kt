/*
 * Checks how WellCalculator.compute turns a goal type, a start date, the current date and an
 * optional deadline into week counts, progress and overdue state.
 */
package com.callerix.gravitywell.core.domain.well

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WellCalculatorTest {
    private val start = LocalDate.of(2026, 1, 5)

    @Test
    fun aDeadlineSetsTheWindow() {
        // Start to deadline is 8 weeks and 2 have passed, so 6 remain and progress is 2/8 = 25%.
        val w = WellCalculator.compute(GoalType.TOOLING, start, start.plusWeeks(2), LocalDate.of(2026, 3, 2))
        assertEquals(listOf(8.0, 2.0, 6.0), listOf(w.totalWeeks, w.spentWeeks, w.remainingWeeks))
        assertEquals(25, w.progressPercent)
        assertFalse(w.isOverdue)
    }

    @Test
    fun withoutADeadlineTheGoalTypeSetsItAndItCanRunOver() {
        // With no deadline, TOOLING gives a 2-week window, and 21 days is 3 weeks spent. That
        // leaves -1 week, which counts as overdue.
        val w = WellCalculator.compute(GoalType.TOOLING, start, start.plusDays(21))
        assertEquals(listOf(2.0, 3.0, -1.0), listOf(w.totalWeeks, w.spentWeeks, w.remainingWeeks))
        assertTrue(w.isOverdue)
    }
}
