/*
 * Renders one feature screen with a fixed, hand-built UI state, so any page and state can be
 * viewed without running its real flow. onCreate reads two intent extras, picks a screen by string
 * and a state by integer, and hands that state to the screen composable. The state comes with
 * no-op callbacks and a full-size, bar-padded modifier. Each private builder maps the integer to a
 * state through a when, and numbers it does not list fall back to a default. The board and topic
 * results are built on every call and shared by several variants.
 */
package com.callerix.gravitywell.debug

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.ui.Modifier
import com.callerix.gravitywell.core.domain.well.MilestoneStatus
import com.callerix.gravitywell.core.markdown.CommitteeDoc
import com.callerix.gravitywell.core.markdown.CommitteePersona
import com.callerix.gravitywell.core.markdown.CommitteeRoster
import com.callerix.gravitywell.core.markdown.CommitteeStatement
import com.callerix.gravitywell.core.markdown.MilestoneDoc
import com.callerix.gravitywell.core.markdown.NavDocument
import com.callerix.gravitywell.core.markdown.RuleRevision
import com.callerix.gravitywell.core.markdown.TodoAnalysis
import com.callerix.gravitywell.core.markdown.TodoPlacement
import com.callerix.gravitywell.core.markdown.TopicResult
import com.callerix.gravitywell.core.markdown.UpdateDoc
import com.callerix.gravitywell.core.markdown.VoteChoice
import com.callerix.gravitywell.core.markdown.VoteTally
import com.callerix.gravitywell.core.session.Confirmation
import com.callerix.gravitywell.core.session.ExplorationResume
import com.callerix.gravitywell.core.session.SessionMessage
import com.callerix.gravitywell.core.ui.theme.WellTheme
import com.callerix.gravitywell.feature.committee.CommitteeFailure
import com.callerix.gravitywell.feature.committee.CommitteeReceipt
import com.callerix.gravitywell.feature.committee.CommitteeScreen
import com.callerix.gravitywell.feature.committee.CommitteeUiState
import com.callerix.gravitywell.feature.execution.ExecutionFailure
import com.callerix.gravitywell.feature.execution.ExecutionReceipt
import com.callerix.gravitywell.feature.execution.ExecutionScreen
import com.callerix.gravitywell.feature.execution.ExecutionUiState
import com.callerix.gravitywell.feature.exploration.ChatBubble
import com.callerix.gravitywell.feature.exploration.ExplorationFailure
import com.callerix.gravitywell.feature.exploration.ExplorationReceipt
import com.callerix.gravitywell.feature.exploration.ExplorationScreen
import com.callerix.gravitywell.feature.exploration.ExplorationUiState
import com.callerix.gravitywell.feature.intervention.InterventionFailure
import com.callerix.gravitywell.feature.intervention.InterventionReceipt
import com.callerix.gravitywell.feature.intervention.InterventionScreen
import com.callerix.gravitywell.feature.intervention.InterventionUiState
import com.callerix.gravitywell.feature.radar.RadarFailure
import com.callerix.gravitywell.feature.radar.RadarReceipt
import com.callerix.gravitywell.feature.radar.RadarScreen
import com.callerix.gravitywell.feature.radar.RadarUiState
import java.time.LocalDate

/**
 * 【调试态】功能页预览：按 intent 参数打开指定页面与状态。
 * screen：exploration | committee | execution | intervention | radar（缺省为 exploration）；
 * variant：不同页面有不同状态数（见各 state 分支），缺省为 0。
 */
class FeatureGalleryActivity : ComponentActivity() {
    /**
     * No state is kept across recreation; savedInstanceState only goes to super, and a recreated
     * activity rereads the same intent and so shows the same screen and variant.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // enableEdgeToEdge runs before super.onCreate, so content draws behind the status and
        // navigation bars; the systemBarsPadding in the shared modifier keeps the screens clear of
        // them.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // A missing or unmatched value takes the else branch: "foo" or "Radar" (capitalised) both
        // open the exploration screen.
        val screen = intent.getStringExtra("screen") ?: "exploration"
        // A missing extra yields 0; negative or unlisted numbers reach each builder's else branch.
        val variant = intent.getIntExtra("variant", 0)
        setContent {
            WellTheme {
                // Built once and passed as the final positional argument to whichever screen is
                // chosen.
                val modifier = Modifier.fillMaxSize().systemBarsPadding()
                when (screen) {
                    "committee" -> {
                        // Variant 0 is an empty roster in edit mode; variant 1 is not listed, so
                        // it falls through to the saved-roster base.
                        val state = committeeState(variant)
                        // The seventeen empty lambdas are positional no-op callbacks, so taps in
                        // the preview do nothing. Their count must track CommitteeScreen's
                        // parameter list, because modifier follows them positionally.
                        CommitteeScreen(
                            state,
                            {}, {}, {}, {},
                            {}, {}, {}, {},
                            {}, {}, {}, {},
                            {}, {}, {}, {}, {},
                            modifier,
                        )
                    }
                    "intervention" -> {
                        // Only variants 1 and 2 differ; 0 and any other number give the default
                        // empty state.
                        val state = interventionState(variant)
                        // Seven positional no-op callbacks precede modifier, so this count must
                        // match InterventionScreen's parameter list.
                        InterventionScreen(
                            state,
                            {}, {}, {}, {},
                            {}, {}, {},
                            modifier,
                        )
                    }
                    "execution" -> {
                        // Variants 1 to 4 are distinct; 0 and anything else give the empty,
                        // board-less state.
                        val state = executionState(variant)
                        // Nine positional no-op callbacks precede modifier here.
                        ExecutionScreen(
                            state,
                            {}, {}, {}, {}, {},
                            {}, {}, {}, {},
                            modifier,
                        )
                    }
                    "radar" -> {
                        // Variants 1 to 3 are distinct; others give a blank RadarUiState.
                        val state = radarState(variant)
                        // Seven positional no-op callbacks, matched to RadarScreen's parameter
                        // order.
                        RadarScreen(
                            state,
                            {}, {}, {}, {},
                            {}, {}, {},
                            modifier,
                        )
                    }
                    else -> {
                        // Reached both for "exploration" and for any screen value no branch names.
                        val state = explorationState(variant)
                        // Ten positional no-op callbacks precede modifier.
                        ExplorationScreen(
                            state,
                            {}, {}, {}, {}, {},
                            {}, {}, {}, {}, {},
                            modifier,
                        )
                    }
                }
            }
        }
    }

    /**
     * Every variant is a copy of one base, so loading stays false and the three bubbles carry over
     * unless a variant overrides them.
     */
    private fun explorationState(variant: Int): ExplorationUiState {
        // The bubbles alternate assistant, user, assistant, showing the chat after one exchange
        // plus a pending question.
        val bubbles = listOf(
            ChatBubble(fromUser = false,
                text = "最近一次你觉得自己做对了决定，是什么时候？"),
            ChatBubble(fromUser = true,
                text = "上周拒绝了那个找上门的项目。钱不少，但我知道接下来两周会被它占满。"),
            ChatBubble(fromUser = false,
                text = "拒绝的那一刻，你更怕失去机会，还是更怕做不完？"),
        )
        // turns = 2 matches the two assistant bubbles.
        val base = ExplorationUiState(loading = false, bubbles = bubbles, turns = 2)
        return when (variant) {
            // Variant 1 raises turns to 8 and attaches a confirmation with id "exploration-rules"
            // and three options; the message warns that confirming overwrites the existing rules
            // file.
            1 -> base.copy(turns = 8,
                confirmation = Confirmation("exploration-rules",
                    "提炼出 3 条：\n\n1. 真实优先：宁可承认难受，也不假装没事\n2. 产出导向：每天先完成一件能被看见的事\n3. 边界清晰：不为别人的情绪负责\n\n确认后写入 铁律.md（会覆盖现有的铁律）。",
                    listOf(Confirmation.Option("confirm", "写进铁律.md"),
                        Confirmation.Option("refine", "重新提炼"),
                        Confirmation.Option("later", "先不写"))))
            // Bubbles are cleared so only the resume offer shows. turns 4 matches the resume's own
            // turn count of 4.
            2 -> base.copy(
                bubbles = emptyList(), turns = 4,
                resume = ExplorationResume(4, "2026-10-15",
                    listOf(SessionMessage("user", "开始勘探"),
                        SessionMessage("assistant", "最近一次你觉得自己做对了决定，是什么时候？"))))
            // Variant 3 keeps the bubbles but adds a failure with canRetry false, so the error
            // shows over an existing conversation.
            3 -> base.copy(
                failure = ExplorationFailure("「深度对话」的接口地址没填好，到设置页检查一下。", canRetry = false))
            // Variant 4 is the finished session: three receipts naming the files written, and
            // finished = true.
            4 -> base.copy(turns = 8,
                receipts = listOf(
                    ExplorationReceipt("铁律.md", "写入了 3 条铁律"),
                    ExplorationReceipt("勘探记录.md", "这次对话已记入勘探记录"),
                    ExplorationReceipt("个人信息.md", "画像记下一条关键认知"),
                ),
                finished = true)
            else -> base
        }
    }
    /**
     * Variants 1, 2 and 4 build a fresh state holding the board; only variant 3 copies the empty
     * state, so it has no board.
     */
    private fun executionState(variant: Int): ExecutionUiState {
        val empty = ExecutionUiState(loading = false)
        // Built on every call, including variants that never use it.
        val board = galleryBoard()
        return when (variant) {
            // Variant 1 shows a reused-result notice with a single saved-board receipt.
            1 -> ExecutionUiState(board = board, loading = false,
                notices = listOf("沿用 3 分钟前的生成结果；需要变化请点「重新生成」。"),
                receipts = listOf(ExecutionReceipt("执行任务.md", "导航图已保存")))
            2 -> ExecutionUiState(board = board, loading = false,
                todoText = "补执行之井测试",
                analysis = TodoAnalysis("补执行之井测试", "直接支持",
                    TodoPlacement.FOCUS, "两天", "占掉本周两成", "高",
                    "它是最后一环", emptyList()),
                confirmation = Confirmation("todo-placement", "「补执行之井测试」放哪里？",
                    listOf(Confirmation.Option("focus", "放进当前聚焦（推荐）"),
                        Confirmation.Option("frozen", "放进冻结项目"),
                        Confirmation.Option("pool", "放进待办池"))))
            // needsExploration is true here, unlike the exploration and intervention failures,
            // tying this error to the missing rules.
            3 -> empty.copy(
                failure = ExecutionFailure("请先勘探确立铁律", canRetry = false, needsExploration = true))
            // Variant 4 shows two import warnings over an otherwise normal board.
            4 -> ExecutionUiState(board = board, loading = false,
                importWarnings = listOf("里程碑表格第 3 行不是四个状态之一",
                    "委员判断里没找到芒格"))
            else -> empty
        }
    }

    /**
     * Week figures are consistent: spentWeeks 7 plus remainingWeeks 2 equals totalWeeks 9. The
     * milestones' fourth arguments, 20 + 40 + 25 + 15, add to 100.
     */
    private fun galleryBoard(): NavDocument = NavDocument(
        phaseName = "App 上线", generatedAt = "2026-10-17 16:00",
        baseline = "2026-10-15 委员会 · 2026-10-16 雷达分析",
        totalWeeks = 9.0, spentWeeks = 7.0, remainingWeeks = 2.0,
        deadline = "2026-11-01",
        milestones = listOf(
            MilestoneDoc(1, "需求与架构", MilestoneStatus.DONE, 20),
            MilestoneDoc(2, "核心功能", MilestoneStatus.ACTIVE, 40),
            MilestoneDoc(3, "集成测试", MilestoneStatus.PENDING, 25),
            MilestoneDoc(4, "交付发布", MilestoneStatus.PENDING, 15)),
        focusText = "- 【委员会】完成执行之井 — 先把闭环跑通\n- 【手动】每天写一页",
        frozen = listOf("社区运营", "换设计系统"),
        sentry = "连续三天没提交代码",
        committee = CommitteeDoc("聚焦只有一件事，很好。", "窗口里没有留缓冲。"),
        updates = listOf(UpdateDoc("2026-10-17 16:00", "首次生成", "首次生成")),
    )

    /**
     * Variant 0 starts from scratch with no roster; variants 2 to 5 copy base, so they keep the
     * saved roster and its edit fields.
     */
    private fun committeeState(variant: Int): CommitteeUiState {
        // The first two seats take persona keys rather than enum values; the third seat is the
        // trusted person with free-text material.
        val roster = CommitteeRoster(
            first = CommitteePersona.JOBS.key,
            second = CommitteePersona.MUNGER.key,
            trustedName = "妈妈",
            trustedMaterial = "她总是先问吃饭了没有。她不太懂我在做什么，但会问「你开心吗」。她不接受「还凑合」这种回答。")
        // The trusted-person fields are copied from the roster, so the edit fields start equal to
        // the saved roster.
        val base = CommitteeUiState(
            loading = false, roster = roster, savedRoster = true, editingRoster = false,
            trustedName = roster.trustedName, trustedMaterial = roster.trustedMaterial)
        return when (variant) {
            // Built without base, so roster, savedRoster and the trusted-person fields keep
            // CommitteeUiState's defaults while editingRoster is true.
            0 -> CommitteeUiState(loading = false, editingRoster = true)
            // A meeting in progress: only topic 1 is done, and nextIndex 2 is one past it. The
            // warning shows a statement under the length floor: 62 is below 80.
            2 -> base.copy(
                started = true, number = 2, date = LocalDate.of(2026, 10, 17),
                topics = listOf(galleryTopicOne(roster)),
                nextIndex = 2,
                warnings = listOf("「妈妈」的发言只有 62 字，低于 80 字下限。"))
            // The finished meeting holds all four topics, so nextIndex is 5, one past topic 4. Its
            // confirmation offers apply or skip for the proposed rule change.
            3 -> base.copy(
                started = true, finished = true, number = 2, date = LocalDate.of(2026, 10, 17),
                topics = galleryTopics(roster),
                nextIndex = 5,
                meetingText = "# 第 2 次迭代委员会会议 - 2026-10-17",
                confirmation = Confirmation(
                    "committee-iron-rules",
                    "委员会建议更新铁律：把「产出导向」换成「先交付再优化」，并新增「每周留一天不排事」。是否确认？",
                    listOf(Confirmation.Option("apply", "确认更新"),
                        Confirmation.Option("skip", "暂不更新"))))
            // The failure sits on top of base, so the saved roster is still present behind the
            // error.
            4 -> base.copy(failure = CommitteeFailure(
                "铁律尚未建立，请先说「开始勘探」确立核心价值观。",
                canRetry = false, needsExploration = true))
            // Same finished meeting as variant 3 but without meetingText or confirmation, and with
            // two receipts instead.
            5 -> base.copy(
                started = true, finished = true, number = 2, date = LocalDate.of(2026, 10, 17),
                topics = galleryTopics(roster), nextIndex = 5,
                receipts = listOf(
                    CommitteeReceipt("季度会议/2026-10-17-Q2.md", "会议纪要已保存"),
                    CommitteeReceipt("个人信息.md", "画像新增：偏航模式")))
            else -> base
        }
    }

    /**
     * Indexes roles 0, 1 and 2 directly, so roster.roles() must hold at least three roles or the
     * lookup fails. Each role gets one statement and one cross reply in the same order.
     */
    private fun galleryTopicOne(roster: CommitteeRoster): TopicResult {
        val roles = roster.roles()
        return TopicResult(
            index = 1, title = "上季度核心成就与航向评估",
            statements = listOf(
                CommitteeStatement(roles[0], "这季度你真正推进的只有 App。其余三件事都停在「准备开始」——不是没时间，是你一直在等一个更完整的版本才肯给人看。"),
                CommitteeStatement(roles[1], "更值得警惕的是你把「学完了」当成了「做成了」。复盘一下：哪一次学习直接改变了下一次决策？如果没有，那段学习就是消费。"),
                CommitteeStatement(roles[2], "你上次打电话说很累，我问你吃饭没有，你说吃了。我知道你没吃。先把身体顾好，别总说再撑一下。"),
            ),
            cross = listOf(
                CommitteeStatement(roles[0], "我不同意芒格把学习一概算成消费。有几个晚上你确实在补地基；问题是你要能说清哪一次补地基真的救了后面的决定。"),
                CommitteeStatement(roles[1], "乔布斯说得对，我不该一刀切。但请给出具体例子，否则「补地基」就是拖延的新名字。"),
                CommitteeStatement(roles[2], "你们两个都在讲工作。我只问一句：这个月你有几天是十二点前睡的？"),
            ),
            integration = "三方同意这季度真正推进的只有 App。分歧在于「学习」算不算产出：乔布斯认为部分有效，芒格要求拿出改变决策的具体例子，第三视角指出作息已经是缺口。")
    }

    /** 四个议题的完整会议结果，第 3 题是规则修订投票。 */
    private fun galleryTopics(roster: CommitteeRoster): List<TopicResult> {
        // Topics 2 and 4 give every role the same text, so each list has exactly as many entries
        // as roles() returns.
        val roles = roster.roles()
        val topic2Statements = roles.map { CommitteeStatement(it, "这个议题上你反复出现同一个动作：先把最难的放到明天。") }
        val topic2Cross = roles.map { CommitteeStatement(it, "我同意前半句，但要补一点：放到的不是明天，是「等状态好」。") }
        val topic4Statements = roles.map { CommitteeStatement(it, "先把 App 发出去，让十个陌生人用上。") }
        val topic4Cross = roles.map { CommitteeStatement(it, "同意，但「用上」要定义成一个具体动作，不能是下载完就算。") }
        // Topic 3 carries only a vote and a rule revision, with no statements. linkedMapOf keeps
        // insertion order, so votes appear in role order: approve, approve, conditional. Topic 4
        // alone sets finalDecision.
        return listOf(
            galleryTopicOne(roster),
            TopicResult(2, "致命弱点与思维漏洞", statements = topic2Statements, cross = topic2Cross,
                integration = "三方都看到了「等状态」这个借口，只是各自的说法不同。"),
            TopicResult(3, "规则修订", vote = VoteTally(linkedMapOf(
                roles[0].name to VoteChoice.APPROVE,
                roles[1].name to VoteChoice.APPROVE,
                roles[2].name to VoteChoice.CONDITIONAL)),
            rules = RuleRevision(listOf("每天必须产出"), listOf("每周留一天不排事"))),
            TopicResult(4, "下季度核心杠杆目标", statements = topic4Statements, cross = topic4Cross,
                integration = "三方收敛到同一个目标：发布，并让十个人完成一次完整使用。",
                finalDecision = "下季度唯一核心杠杆：把 App 发布出去，并让十位陌生人完整用一次。"))
    }

    /**
     * Variants: 1 is an emergency intervention with its three steps and a receipt, 2 is an
     * unavailable-service error. Anything else gives the default empty state.
     */
    private fun interventionState(variant: Int): InterventionUiState {
        // The markdown has three "###" step headings followed by a closing yes/no line.
        val threeStepOutput = "### 第 1 步：把「做不完」写下来\n\n你怕的不是做不完，是这个项目一旦开始就会暴露你还没准备好。先把这句话写在纸上：\n「我担心的是______。」\n\n### 第 2 步：做 5 分钟的最小版本\n\n设一个 5 分钟计时器，只做那件事里最小的一块 —— 不是「开始准备」，是产出一个能被看见的东西。\n\n### 第 3 步：把结果给别人看\n\n发给一个人，不求评价，只求「已发送」。\n\n是否新偏航模式：否"
        // Variant 1 is a finished intervention with the three-step output and one receipt.
        return when (variant) {
            1 -> InterventionUiState(mode = "完美主义", context = "今天又拖到半夜，明天要交。",
                output = threeStepOutput, finished = true,
                receipts = listOf(InterventionReceipt("干预记录.md", "这次干预已记入干预记录")))
            // Variant 2 has a mode but no output, and canRetry false.
            2 -> InterventionUiState(mode = "拖延", failure = InterventionFailure(
                "「快速分析」的接口地址没填好，到设置页检查一下。", canRetry = false))
            else -> InterventionUiState()
        }
    }

    /**
     * Only variant 1 uses the report; 2 and 3 are errors over a short diary entry.
     */
    private fun radarState(variant: Int): RadarUiState {
        // The report has six numbered "##" sections, which matches the "six dimensions" wording in
        // variant 1's first receipt.
        val report = "# 航向偏移分析报告 - 2026-10-17\n\n**覆盖时段**：2026-10-11 至 2026-10-17\n\n---\n\n## 1. 引力井对齐度\n- 这周的产出都集中在别人急的事上。\n\n## 2. 关键决策记录\n- 周三拒绝了新项目：符合「边界清晰」。\n\n## 3. 精力与情绪\n- 周二晚到两点，周四整天低效。\n\n## 4. 时间-价值三大偏差\n- 花在准备上的时间约是产出的三倍。\n\n## 5. 舒适但错误航向\n- 反复看教程，用「再学一点」推迟动手。\n\n## 6. 紧急调整建议\n- 明天上午先交一页草稿，不看教程。"
        return when (variant) {
            // Three receipts: the dated log file, the index update and a profile note.
            1 -> RadarUiState(diary = "周一写方案，周二加班到两点，周三拒了一个新项目。",
                output = report,
                receipts = listOf(RadarReceipt("运营日志/2026-10-17.md", "运营日志已保存（六个维度）"),
                    RadarReceipt("运营日志.md", "索引已更新"),
                    RadarReceipt("个人信息.md", "画像新增：偏航模式")),
                finished = true)
            // needsExploration is true, so this error points back to exploration.
            2 -> RadarUiState(diary = "这周有点飘。", failure = RadarFailure(
                "铁律尚未建立，请先说「开始勘探」确立核心价值观。",
                canRetry = false, needsExploration = true))
            // Variant 3's failure refuses a second log on the same day, and needsExploration is
            // left unset.
            3 -> RadarUiState(diary = "这周有点飘。", failure = RadarFailure(
                "今天的运营日志已经存过了（运营日志/2026-10-17.md）。同一天只留一份，不会覆盖。",
                canRetry = false))
            else -> RadarUiState()
        }
    }
}
