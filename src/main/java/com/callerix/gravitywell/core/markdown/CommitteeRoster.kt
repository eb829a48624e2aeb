package com.callerix.gravitywell.core.markdown

import kotlinx.serialization.Serializable

/**
 * A user's chosen three-member committee.
 * Two members are fixed voices (by persona key); [trustedName] is the user's
 * own trusted mind.
 */
@Serializable
data class CommitteeRoster(
    /** Persona keys (see [CommitteePersona]). */
    val first: String = CommitteePersona.JOBS.key,
    val second: String = CommitteePersona.MUNGER.key,
    val trustedName: String = "",
    /** Source material for the trusted member. */
    val trustedMaterial: String = "",
) {
    /**
     * An unknown key falls back to JOBS instead of failing, so roles() always has a persona for
     * the first seat.
     */
    val firstPersona: CommitteePersona
        get() = CommitteePersona.ofKey(first) ?: CommitteePersona.JOBS

    /**
     * An unknown key falls back to MUNGER, just as the first seat falls back to JOBS.
     */
    val secondPersona: CommitteePersona
        get() = CommitteePersona.ofKey(second) ?: CommitteePersona.MUNGER

    /** Ready to convene once the trusted member is named and the two resolved personas differ. */
    val ready: Boolean get() = trustedName.isNotBlank() && firstPersona != secondPersona

    /** The [CommitteeRole]s, in a fixed order (first, second, trusted). */
    fun roles(): List<CommitteeRole> = listOf(
        CommitteeRole(firstPersona.display, firstPersona.key),
        CommitteeRole(secondPersona.display, secondPersona.key),
        CommitteeRole(trustedName.trim(), trusted = true),
    )
}
