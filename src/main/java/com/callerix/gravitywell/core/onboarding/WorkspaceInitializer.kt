package com.callerix.gravitywell.core.onboarding

import com.callerix.gravitywell.core.markdown.AppendOutcome
import com.callerix.gravitywell.core.markdown.ArtifactStore
import com.callerix.gravitywell.core.skill.SkillAsset
import com.callerix.gravitywell.core.skill.SkillAssetRegistry
import com.callerix.gravitywell.core.workspace.Workspace
import com.callerix.gravitywell.core.workspace.WorkspaceLayout
import java.time.LocalDate

/**
 * Scaffolds the workspace: creates the layout directories and writes the template files, using
 * [SkillAssetRegistry] for template content and [ArtifactStore] for the append-only writes.
 *
 * Idempotency:
 *   - Directories: [Workspace.ensureDir] is called for every entry of [WorkspaceLayout.DIRECTORIES].
 *   - Templates (铁律.md / 运营日志.md / 个人信息.md): only written when missing; existing files
 *     are kept untouched.
 *   - "{YYYY-MM-DD}" inside the rendered template content is replaced with the given date.
 *
 * Onboarding answers are appended one at a time by [recordAnswer].
 */
class WorkspaceInitializer(
    private val workspace: Workspace,
    private val assets: SkillAssetRegistry,
    private val artifacts: ArtifactStore,
) {

    /**
     * The default date is taken from the store each time the method is called.
     */
    suspend fun scaffold(today: LocalDate = artifacts.today()): ScaffoldReport {
        // Directories are ensured on every call, even when every template already exists.
        WorkspaceLayout.DIRECTORIES.forEach { workspace.ensureDir(it) }
        val created = mutableListOf<String>()
        val kept = mutableListOf<String>()
        for ((asset, target) in templates) {
            // An existing file is kept as is, even if its content differs from the template.
            if (workspace.exists(target)) {
                kept += target
                continue
            }
            // Every occurrence is replaced with the ISO form of the date, zero-padded
            // year-month-day.
            val rendered = assets.read(asset).replace("{YYYY-MM-DD}", today.toString())
            workspace.write(target, rendered)
            created += target
        }
        return ScaffoldReport(created = created, kept = kept)
    }

    /**
     * Append one onboarding answer to the profile under the question's section. A blank answer
     * writes nothing and reports [AppendOutcome.SkippedDuplicate].
     */
    suspend fun recordAnswer(question: OnboardingQuestion, answer: String): AppendOutcome {
        // Whitespace-only input counts as blank, and surrounding whitespace is never stored.
        val trimmed = answer.trim()
        if (trimmed.isEmpty()) return AppendOutcome.SkippedDuplicate
        return artifacts.appendProfileEntry(question.section, "初始录入", trimmed)
    }

    companion object {
        /** True iff a heuristic check says the workspace looks initialized. */
        fun isInitialized(
            onboardingCompleted: Boolean,
            profileEntries: Int,
            firstRule: String?,
        ): Boolean = onboardingCompleted || profileEntries > 0 || firstRule != null
    }

    /**
     * This order sets the order of paths in both lists of the report.
     */
    private val templates = listOf(
        TemplatePair(SkillAsset.TEMPLATE_IRON_RULES, WorkspaceLayout.IRON_RULES),
        TemplatePair(SkillAsset.TEMPLATE_LOG_INDEX, WorkspaceLayout.LOG_INDEX),
        TemplatePair(SkillAsset.TEMPLATE_PROFILE, WorkspaceLayout.PROFILE),
    )

    private data class TemplatePair(val asset: SkillAsset, val target: String)
}
