package com.callerix.gravitywell.core.session

import com.callerix.gravitywell.core.llm.LlmMessage
import com.callerix.gravitywell.core.llm.LlmRequest
import com.callerix.gravitywell.core.markdown.CommitteeAgenda
import com.callerix.gravitywell.core.markdown.CommitteeParsers
import com.callerix.gravitywell.core.markdown.ParseResult
import com.callerix.gravitywell.core.markdown.TopicResult
import com.callerix.gravitywell.core.prompt.PromptAssembler
import com.callerix.gravitywell.core.prompt.SnapshotBuilder
import com.callerix.gravitywell.core.skill.SubsystemId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

class CommitteeRun(
    private val gateway: ModelGateway,
    private val assembler: PromptAssembler,
    private val snapshots: SnapshotBuilder,
    override val id: SubsystemId,
) : SubsystemRun {

    /**
     * Must be assigned before runTopic runs, or reading it throws.
     */
    private lateinit var current: CommitteeState

    // Runs both discussion rounds for one agenda topic, parses them and stores the topic result.
    private fun runTopic(index: Int): Flow<RunEvent> = flow {
        // Without a roster nothing is sent to the model.
        val roster = current.roster
        if (roster == null) {
            emit(RunEvent.Failed("阵容丢了，请重新确认。", failureKind = FailureKind.PRECONDITION))
            return@flow
        }
        val topic = CommitteeAgenda.of(index)
        val seats = roster.roles()
        val roundOneRoles = topic.questions.map { seats[it.slot] }

        val slot = id.slot
        val config = gateway.config(slot)
        val modelTier = gateway.tier(slot)
        val system = assembler.system(
            id, listOf(roster.firstPersona.asset, roster.secondPersona.asset), modelTier,
        )
        val snapshot = snapshots.build(paths = snapshotPaths())

        // A null result ends this flow with no further event from here.
        val roundOneRaw = streamText(
            this, slot, LlmRequest(
                model = config.model,
                messages = listOf(
                    snapshot, LlmMessage(LlmMessage.Role.USER, roundOnePrompt(topic, seats, roster)),
                ),
                maxTokens = config.maxTokens,
                system = system,
            ),
        ) ?: return@flow
        // On a parse failure the raw reply goes into the failure event and state stays unchanged.
        val statements = when (val parsed = CommitteeParsers.parseStatements(roundOneRaw, roundOneRoles)) {
            is ParseResult.Ok -> parsed.value
            is ParseResult.Failed -> {
                emit(failure("第一轮发言没解析出来：${parsed.reason}", roundOneRaw))
                return@flow
            }
        }

        // Round two sees round one's raw text, not the parsed statements. It reuses the same
        // snapshot and system prompt.
        val roundTwoRaw = streamText(
            this, slot, LlmRequest(
                model = config.model,
                messages = listOf(
                    snapshot,
                    LlmMessage(LlmMessage.Role.USER, roundTwoPrompt(topic, seats, roster, roundOneRaw)),
                ),
                maxTokens = config.maxTokens,
                system = system,
            ),
        ) ?: return@flow
        // Only topic 3 must carry a vote and only topic 4 a sync section.
        val parsedTurn = when (
            val parsed = CommitteeParsers.parseRound(
                roundTwoRaw, roundOneRoles,
                expectsVote = topic.index == 3,
                expectsSync = topic.index == 4,
            )
        ) {
            is ParseResult.Ok -> parsed.value
            is ParseResult.Failed -> {
                emit(failure("第二轮没解析出来：${parsed.reason}", roundTwoRaw))
                return@flow
            }
        }

        val warnings = CommitteeParsers.qualityWarnings(statements) +
            CommitteeParsers.qualityWarnings(parsedTurn.statements) +
            parsedTurn.warnings
        val topicResult = TopicResult(
            index = topic.index,
            title = topic.title,
            roundOne = statements,
            roundTwo = parsedTurn.statements,
            integration = parsedTurn.integration,
            vote = parsedTurn.vote,
            rules = parsedTurn.rules,
            finalDecision = parsedTurn.finalDecision,
            sync = parsedTurn.sync,
            warnings = warnings,
        )
        // Drops any earlier result for the same index before appending, so rerunning a topic
        // replaces it rather than duplicating it. Warnings hold only this topic's set, and round
        // moves to index + 1.
        current = current.copy(
            topics = current.topics.filter { it.index != index } + topicResult,
            round = index + 1,
            warnings = warnings,
        )
        // State is persisted before any completion event is emitted.
        persist()
        // Topic 4 is the last. It hands off to finalizeFlow instead of emitting Completed.
        if (index != 4) {
            emit(RunEvent.Completed(topicResult.integration))
        } else {
            emitAll(finalizeFlow())
        }
    }

}
