/*
 * Measures, for every subsystem, how many FULL-tier characters the assembled system prompt spends
 * on the shared prefix versus personas. It produces one PromptBudgetRow per subsystem with persona
 * display names.
 */
package com.callerix.gravitywell.core.prompt

import com.callerix.gravitywell.core.skill.SkillAsset
import com.callerix.gravitywell.core.skill.SubsystemId

/**
 * 按子系统统计 FULL 档系统提示的字符量（共同前缀 / 人格层），
 * token 数按 chars_per_token≈1.5 估算。
 */
class PromptBudgetCalculator(
    private val assembler: PromptAssembler,
) {
    /**
     * Covers all SubsystemId entries. A new subsystem must also be added to personasOf, whose when
     * has no else branch.
     */
    suspend fun calculate(): List<PromptBudgetRow> = SubsystemId.entries.map { sub ->
        val personas = personasOf(sub)
        val blocks = assembler.system(sub, personas, PromptTier.FULL)
        // The split relies on the assembler's layout, where the first two blocks are the prefix.
        // For example, blocks of 800, 1200 and 500 chars give common 2000 and persona 500.
        val common = blocks.take(2).sumOf { it.text.length }
        val persona = blocks.drop(2).sumOf { it.text.length }
        PromptBudgetRow(sub, common, persona, personas.map { it.personaLabel() })
    }

    private fun personasOf(sub: SubsystemId): List<SkillAsset> = when (sub) {
        SubsystemId.COMMITTEE, SubsystemId.EXECUTION ->
            listOf(SkillAsset.PERSONA_JOBS, SkillAsset.PERSONA_MUNGER)
        SubsystemId.EXPLORATION, SubsystemId.RADAR, SubsystemId.INTERVENTION -> emptyList()
    }

    /**
     * Five personas have fixed display names. Any other asset uses its path's last segment cut
     * before "-perspective", or the whole segment if that suffix is absent.
     */
    private fun SkillAsset.personaLabel(): String = when (this) {
        SkillAsset.PERSONA_JOBS -> "乔布斯"
        SkillAsset.PERSONA_MUNGER -> "芒格"
        SkillAsset.PERSONA_MUSK -> "马斯克"
        SkillAsset.PERSONA_KARPATHY -> "Karpathy"
        SkillAsset.PERSONA_ILYA -> "Ilya"
        else -> path.substringAfterLast('/').substringBefore("-perspective")
    }
}
