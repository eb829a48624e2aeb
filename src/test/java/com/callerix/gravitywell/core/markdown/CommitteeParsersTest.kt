/*
 * Checks CommitteeParsers on committee replies for a roster with one trusted member. Statements
 * must name every role. A round also needs a synthesis line, and when requireVote is set it needs
 * a vote line with a choice for each role. A rule revision JSON must follow its marker and stay
 * within limits. Each failure reason names what was missing.
 */
package com.callerix.gravitywell.core.markdown

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CommitteeParsersTest {
    private val roles = CommitteeRoster(trustedName = "老王").roles()
    /**
     * One speech per role, each labelled in a different style: a bold name, a list item with a
     * parenthetical, and brackets.
     */
    private val speeches = "**乔布斯**：太慢了。\n- 芒格（回应乔布斯）：先看运气。\n【老王】吃饭了吗？"

    /**
     * Appends a synthesis line and any extra lines to the three speeches and requires a vote.
     */
    private fun round(vararg tail: String) =
        CommitteeParsers.parseRound("$speeches\n**整合**：分歧在速度。\n" + tail.joinToString("\n"), roles, requireVote = true)

    @Test
    fun aMissingSpeakerFailsTheRound() {
        val ok = CommitteeParsers.parseStatements(speeches, roles) as ParseResult.Ok
        assertEquals(listOf("太慢了。", "先看运气。", "吃饭了吗？"), ok.value.map { it.text })
        // The overlay's old `[角色：名字]` label is not a label the parser reads.
        val missing = CommitteeParsers.parseStatements("[角色：乔布斯] 太慢了。\n**芒格**：运气。\n**老王**：饭。", roles)
        assertTrue((missing as ParseResult.Failed).reason.contains("乔布斯"))
        val noSynthesis = CommitteeParsers.parseRound(speeches, roles)
        assertTrue((noSynthesis as ParseResult.Failed).reason.contains("整合"))
    }

    @Test
    fun theVoteLineNeedsEveryRole() {
        // Each of the three separators parses: =, a full-width colon, and a space before 投票=. 弃权
        // is read as CONDITIONAL.
        val votes = CommitteeParsers.parseVotes("乔布斯=通过；芒格：不同意；老王 投票=弃权", roles) as ParseResult.Ok
        assertEquals(listOf(VoteChoice.APPROVE, VoteChoice.REJECT, VoteChoice.CONDITIONAL), votes.value.votes.values.toList())
        // Choices with a negating prefix are all read as REJECT.
        val negated = CommitteeParsers.parseVotes("乔布斯=不支持；芒格=不赞成；老王=不通过", roles) as ParseResult.Ok
        assertEquals(setOf(VoteChoice.REJECT), negated.value.votes.values.toSet())
        // Only two of the three roles voted, so the vote fails.
        assertTrue(CommitteeParsers.parseVotes("乔布斯=赞成；芒格=反对", roles) is ParseResult.Failed)
        // A round that requires a vote fails when there is no vote line.
        assertTrue((round() as ParseResult.Failed).reason.contains("投票"))
    }

    @Test
    fun theRuleRevisionJsonIsRequiredAndBounded() {
        val vote = "**投票**：乔布斯=赞成；芒格=反对；老王=有条件"
        // Remove entries are trimmed and their inner whitespace collapsed. The iron rule with an
        // empty name and no definition is dropped.
        val ok = round(vote, "【规则修订】", "```json", """{"remove":[" 每天  写周报 "],"add":[],"ironRules":[{"name":"先交付","definition":"先交付"},{"name":""}]}""", "```") as ParseResult.Ok
        assertEquals(listOf("每天 写周报"), ok.value.rules?.remove)
        assertEquals(listOf(IronRule("先交付", "先交付")), ok.value.rules?.ironRules)
        // A vote without the revision block fails.
        assertTrue(round(vote) is ParseResult.Failed)
        // An unfenced revision whose three lists are all empty also fails.
        assertTrue(round(vote, "【规则修订】", """{"remove":[],"add":[],"ironRules":[]}""") is ParseResult.Failed)
        val four = (1..4).joinToString(",") { """{"name":"r$it","definition":"d"}""" }
        // Four iron rules fail the round.
        assertTrue(round(vote, "【规则修订】", """{"ironRules":[$four]}""") is ParseResult.Failed)
    }
}
