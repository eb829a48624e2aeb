/*
 * Maps each named skill resource to a relative file path and lets only persona files vary by
 * prompt tier. Non-persona assets always resolve to their stored path.
 */
package com.callerix.gravitywell.core.skill

import com.callerix.gravitywell.core.prompt.PromptTier

/**
 * SKILL.md 拆出来的可点名资源。
 *
 * 人格方向的资产按档选不同文件，其它资产不分档。
 */
enum class SkillAsset(val path: String) {
    SKILL("skill.md"),
    EXPLORATION("exploration.md"),
    RADAR("radar.md"),
    INTERVENTION("intervention.md"),
    COMMITTEE("committee.md"),
    EXECUTION("execution.md"),

    /**
     * Persona entries must keep the "personas/" prefix, or pathFor treats them as
     * tier-independent.
     */
    PERSONA_JOBS("personas/steve-jobs-perspective.md"),
    PERSONA_MUNGER("personas/munger-perspective.md"),
    PERSONA_MUSK("personas/elon-musk-perspective.md"),
    PERSONA_KARPATHY("personas/andrej-karpathy-perspective.md"),
    PERSONA_ILYA("personas/ilya-sutskever-perspective.md"),

    TEMPLATE_PROFILE("templates/profile-template.md"),
    TEMPLATE_IRON_RULES("templates/iron-rules-template.md"),
    TEMPLATE_LOG("templates/operational-log-template.md"),
    TEMPLATE_LOG_INDEX("templates/log-index-template.md"),
    TEMPLATE_BOARD("board-template.html");

    /** 人格方向的资产按档挑文件；其它资产不分档。 */
    fun pathFor(tier: PromptTier): String {
        if (!path.startsWith("personas/")) return path
        return when (tier) {
            PromptTier.FULL -> path
            // Example: "personas/munger-perspective.md" becomes
            // "personas/distilled/munger-perspective.md"; replaceFirst rewrites just the leading
            // prefix.
            PromptTier.DISTILLED -> path.replaceFirst("personas/", "personas/distilled/")
            PromptTier.MINIMAL -> path.replaceFirst("personas/", "personas/minimal/")
        }
    }
}
