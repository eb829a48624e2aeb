package com.callerix.gravitywell.feature.onboarding

import com.callerix.gravitywell.core.onboarding.OnboardingQuestion

/** UI state of the onboarding questions. */
data class OnboardingUiState(
    val ready: Boolean = false,
    val step: Int = 0,                 // index of the question being asked
    val answer: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val finished: Boolean = false,
) {
    /**
     * Null when step is negative or past the last question, so callers must handle having no
     * question to show.
     */
    val question: OnboardingQuestion? get() = OnboardingQuestion.ALL.getOrNull(step)

    /** "current / total" style progress. */
    val progress: String get() = "${step + 1} / ${OnboardingQuestion.ALL.size}"
}
