/*
 * Builds the ordered system-prompt blocks for one subsystem from the asset registry. The list is
 * always two shared-prefix blocks followed by one block per persona. PromptBudgetCalculator
 * depends on this layout.
 */
package com.callerix.gravitywell.core.prompt

import com.callerix.gravitywell.core.llm.SystemBlock
import com.callerix.gravitywell.core.skill.AppOverlay
import com.callerix.gravitywell.core.skill.SkillAsset
import com.callerix.gravitywell.core.skill.SkillAssetRegistry
import com.callerix.gravitywell.core.skill.SubsystemId

class PromptAssembler(
    private val assets: SkillAssetRegistry,
) {
    /** 组装系统提示：共同前缀 + 人格层。 */
    suspend fun system(
        subsystem: SubsystemId,
        personas: List<SkillAsset> = emptyList(),
        tier: PromptTier = PromptTier.FULL,
        overlay: String = AppOverlay.TEXT,
    ): List<SystemBlock> = buildList {
        // 共同前缀 = 覆盖层 + SKILL（恒取完整档）+ 该子系统参考档（按档读取）。
        add(SystemBlock("${overlay}\n\n---\n\n${assets.read(SkillAsset.SKILL, PromptTier.FULL)}", true))
        // SKILL is always read at FULL, but this reference block uses the requested tier. Lowering
        // the tier therefore shrinks only this block and the persona blocks. With no personas,
        // both prefix blocks carry true and no other block exists.
        add(SystemBlock(assets.read(subsystem.reference, tier), true))
        // 人格层：整体按档读取；仅最后一段带标记。
        personas.forEachIndexed { i, p ->
            add(SystemBlock(assets.read(p, tier), i == personas.lastIndex))
        }
    }
}
