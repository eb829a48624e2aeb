package com.callerix.gravitywell.core.session

import com.callerix.gravitywell.core.markdown.AppendOutcome
import com.callerix.gravitywell.core.markdown.ArtifactStore
import com.callerix.gravitywell.core.markdown.CommitteeParsers
import com.callerix.gravitywell.core.markdown.CommitteeRoster
import com.callerix.gravitywell.core.markdown.IronRule
import com.callerix.gravitywell.core.markdown.ParseResult
import com.callerix.gravitywell.core.prompt.PromptAssembler
import com.callerix.gravitywell.core.prompt.SnapshotBuilder
import com.callerix.gravitywell.core.skill.SubsystemId
import com.callerix.gravitywell.core.workspace.Workspace
import java.time.Clock
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json

class CommitteeRun(
    private val gateway: ModelGateway,
    private val assembler: PromptAssembler,
    private val snapshots: SnapshotBuilder,
    private val artifacts: ArtifactStore,
    private val failedOutputs: FailedOutputStore,
    private val workspace: Workspace,
    private val sessions: SessionStore,
    private val clock: Clock = Clock.systemDefaultZone(),
) : SubsystemRun {

    override val id: SubsystemId = SubsystemId.COMMITTEE

    /**
     * Lets a payload carrying fields unknown to CommitteeSnapshot still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** 当前进行中的会议；可由 [restore] 从会话恢复。 */
    private var current: CommitteeState = CommitteeState()

    private var pending: Confirmation? = null

    private var pendingIronRules: List<IronRule>? = null

    private var pendingIronChange: String = ""

    override fun respond(input: UserInput): Flow<RunEvent> = super.respond(input)

    fun state(): CommitteeState = current

    /** 读取并解析委员会阵容；文件缺失或解析失败时返回 null。 */
    suspend fun loadRoster(): CommitteeRoster? {
        val text = workspace.read("委员会阵容.md") ?: return null
        return when (val parsed = CommitteeParsers.parseRoster(text)) {
            is ParseResult.Ok -> parsed.value
            is ParseResult.Failed -> null
        }
    }

    /** 写入阵容；会议尚未开始时同步到当前状态。 */
    suspend fun saveRoster(roster: CommitteeRoster): AppendOutcome {
        val outcome = artifacts.writeCommitteeRoster(roster)
        // Only a successful write changes state, and only before the meeting starts, so a running
        // meeting keeps the roster it started with.
        if (outcome is AppendOutcome.Written && !current.started) {
            current = current.copy(roster = roster)
        }
        return outcome
    }

    override fun start(input: UserInput): Flow<RunEvent> = nextTopic()

    /**
     * 校验委员会阵容与铁律后开启新一场会议，从第一个议题开始。
     */
    fun startMeeting(): Flow<RunEvent> = flow {
        val roster = loadRoster()
        if (roster == null || !roster.ready) {
            emit(
                RunEvent.Failed(
                    "先确定委员会阵容：两位技能视角，加一位你最信任的人。",
                    kind = FailureKind.PRECONDITION,
                ),
            )
            return@flow
        }
        // 铁律门禁
        if (!ironRulesReady()) {
            emit(
                RunEvent.Failed(
                    "铁律尚未建立，请先说「开始勘探」确立核心价值观。",
                    kind = FailureKind.PRECONDITION,
                ),
            )
            return@flow
        }
        val date = LocalDate.now(clock)
        // Meeting number is one more than the count of .md files in the meeting folder; with three
        // such files this is meeting 4. Other files are not counted.
        val number = workspace.list("季度会议").count { it.endsWith(".md") } + 1
        // Drop confirmations left over from an earlier meeting so they cannot be applied to the
        // new one.
        pending = null
        pendingIronRules = null
        current = CommitteeState(roster = roster, date = date, number = number, nextIndex = 1)
        // Saved before topic 1 runs, so restore can resume the new meeting even if the topic is
        // interrupted.
        persist()
        emitAll(runTopic(1))
    }

    /** 从会话恢复进行中的会议状态；议题进度与阵容一并恢复。 */
    suspend fun restore(): Boolean {
        val session = sessions.load(SESSION_ID) ?: return false
        if (session.payload.isBlank()) return false
        val snapshot = try {
            json.decodeFromString(CommitteeSnapshot.serializer(), session.payload)
        } catch (_: Throwable) {
            return false
        }
        // A snapshot without a roster is treated as nothing to restore, and the current state is
        // left as it was.
        val roster = snapshot.roster ?: return false
        current = CommitteeState(
            roster = roster,
            date = snapshot.date.takeIf { it.isNotBlank() }?.let {
                runCatching { LocalDate.parse(it) }.getOrNull()
            },
            number = snapshot.number,
            topics = snapshot.topics,
            nextIndex = snapshot.nextIndex,
            finished = snapshot.finished,
            meetingText = snapshot.meetingText,
        )
        return true
    }

    private suspend fun persist() {
        val snapshot = CommitteeSnapshot(
            roster = current.roster,
            date = current.date?.toString().orEmpty(),
            number = current.number,
            topics = current.topics,
            nextIndex = current.nextIndex,
            finished = current.finished,
            meetingText = current.meetingText,
        )
        sessions.save(
            SessionState(
                subsystem = SESSION_ID,
                subsystemId = id.name,
                module = "topic-${current.nextIndex}",
                payload = json.encodeToString(CommitteeSnapshot.serializer(), snapshot),
                updatedAt = clock.millis(),
            ),
        )
    }

    companion object {
        const val SESSION_ID = "committee"
        const val IRON_CONFIRMATION_ID = "committee-iron-rules"
        const val IRON_APPLY = "apply"
        const val IRON_SKIP = "skip"
        const val TEMPLATE_PLACEHOLDER = "[名称]"
        const val PRECONDITION_MESSAGE = "铁律尚未建立，请先说「开始勘探」确立核心价值观。"
        private val ESTABLISHED_PATTERN = Regex(""">\s*确立时间\s*[:：]\s*(\d{4}-\d{2}-\d{2})""")
        private const val IRON_RULE_COUNT = 3
        const val FINAL_TOPIC_INDEX = 4
        const val MAX_PREVIOUS_LOGS = 2
        const val RULE_TOPIC_INDEX = 3
    }
}
