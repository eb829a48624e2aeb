/*
 * Lists the fixed review-committee personas and maps free-form names or keys onto them. Each entry
 * pairs a lowercase key, a display name, a focus line and a prompt asset; ofKey needs an exact
 * key, while ofDisplay normalizes input and falls back to substring checks.
 */
package com.callerix.gravitywell.core.markdown

import com.callerix.gravitywell.core.skill.SkillAsset

/**
 * 评审委员会的固定视角：每个 persona 带有 key、显示名、关注点和对应的人格 prompt 资产。
 */
enum class CommitteePersona(
    val key: String,
    val display: String,
    val focus: String,
    val asset: SkillAsset,
) {
    JOBS(
        key = "jobs",
        display = "乔布斯",
        focus = "产品直觉：这是否足够伟大",
        asset = SkillAsset.PERSONA_JOBS,
    ),
    MUNGER(
        key = "munger",
        display = "芒格",
        focus = "认知偏误：哪些成功其实是运气",
        asset = SkillAsset.PERSONA_MUNGER,
    ),
    MUSK(
        key = "musk",
        display = "马斯克",
        focus = "第一性原理：从物理约束往回推",
        asset = SkillAsset.PERSONA_MUSK,
    ),
    KARPATHY(
        key = "karpathy",
        display = "Karpathy",
        focus = "技术教育：把复杂系统讲清楚",
        asset = SkillAsset.PERSONA_KARPATHY,
    ),
    ILYA(
        key = "ilya",
        display = "Ilya",
        focus = "AGI 长远视角：时间尺度上的胜负",
        asset = SkillAsset.PERSONA_ILYA,
    );

    companion object {
        /**
         * Case-sensitive: "Jobs" returns null here, though ofDisplay accepts it.
         */
        fun ofKey(key: String): CommitteePersona? = entries.firstOrNull { it.key == key }

        /**
         * 自由拼写的人名 → 已知 persona：先精确匹配显示名或 key，再按子串匹配；不认识时返回 null。
         */
        fun ofDisplay(name: String): CommitteePersona? {
            // Trimming and lowercasing let "  Munger " equal the key "munger"; Chinese names pass
            // through lowercase unchanged.
            val normalized = name.trim().lowercase()
            // The fallback tests branches in order, so "jobs vs musk" resolves to JOBS; Karpathy
            // and Ilya match only by their Latin spelling.
            return entries.firstOrNull { it.display.lowercase() == normalized || it.key == normalized }
                ?: when {
                    "jobs" in normalized -> JOBS
                    "乔布斯" in normalized -> JOBS
                    "munger" in normalized -> MUNGER
                    "芒格" in normalized -> MUNGER
                    "musk" in normalized -> MUSK
                    "马斯克" in normalized -> MUSK
                    "karpathy" in normalized -> KARPATHY
                    "ilya" in normalized -> ILYA
                    else -> null
                }
        }
    }
}
