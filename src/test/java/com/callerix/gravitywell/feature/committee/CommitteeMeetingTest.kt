/*
 * Runs a whole committee meeting through the CommitteeRun held by the app's container, with each
 * model reply queued on the StandInRule server before the call that takes it. The run first saves
 * and reloads the roster. It then starts a meeting and advances topics, and it restores itself
 * from its session file. Finally it asks for one confirmation and writes minutes, iron rules and
 * profile notes into workspace files, which the test reads back through the rule. The second test
 * reaches the same run through CommitteeViewModel and polls its UI state while idling the
 * Robolectric main looper.
 */
package com.callerix.gravitywell.feature.committee

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callerix.gravitywell.StandInRule
import com.callerix.gravitywell.core.markdown.AppendOutcome
import com.callerix.gravitywell.core.markdown.CommitteeRoster
import com.callerix.gravitywell.core.session.Confirmation
import com.callerix.gravitywell.core.session.FailureKind
import com.callerix.gravitywell.core.session.RunEvent
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** A whole meeting through the app's CommitteeRun (app.container.data) against the stand-in. */
@RunWith(AndroidJUnit4::class)
class CommitteeMeetingTest {
    @get:Rule val standIn = StandInRule()

    /**
     * The three members whose bold-labelled lines every reply carries; 老王 is also the trustedName
     * given to the roster.
     */
    private val names = listOf("乔布斯", "芒格", "老王")
    /**
     * Builds one "**name**：…" line per member, then the 整合 line, then any tail lines, all joined
     * by newlines. For example, reply(vote) has five lines and the vote line is the last.
     */
    private fun reply(vararg tail: String) = (names.map { "**$it**：$it 对这个议题的看法。" } + "**整合**：共识与分歧。" + tail).joinToString("\n")
    /**
     * Queues two replies per call, and only the second one carries the extra tail lines.
     */
    private fun topic(vararg tail: String) { standIn.server.enqueue(reply()); standIn.server.enqueue(reply(*tail)) }
    private val vote = "**投票**：乔布斯=赞成；芒格=反对；老王=有条件"
    /**
     * JSON for the 【规则修订】 block: it removes one rule and adds the iron rule 先交付 with the reason
     * 产出优先, which confirming "apply" later writes.
     */
    private val revision = """{"remove":["每天写周报"],"add":[],"ironRules":[{"name":"先交付","definition":"每天先交付一件事"}],"ironReason":"产出优先"}"""
    /**
     * A non-template iron rules file; once it is written, the precondition refusal no longer
     * applies.
     */
    private val rules = "> 确立时间：2026-01-05\n\n## 铁律 1：真实优先\n> 宁可承认难受\n"

    @Test
    fun wholeMeeting() = runBlocking {
        val run = standIn.app.container.data.committee
        val roster = CommitteeRoster(trustedName = "老王", trustedMaterial = "名字：王建国\n先问吃饭了没有")
        assertEquals(AppendOutcome.Written, run.saveRoster(roster))
        assertEquals(roster, run.loadRoster())
        // The scaffolded iron rules are still the template: refused before any call.
        val refused = run.startMeeting().toList().single() as RunEvent.Failed
        assertEquals(FailureKind.PRECONDITION, refused.kind)
        assertTrue(refused.message.contains("铁律"))

        standIn.write("铁律.md", rules)
        // A reply with only one member's line does not parse, and the failure message names a
        // missing member.
        standIn.server.enqueue("**乔布斯**：只有一个人说了话。")
        val parseFailure = run.startMeeting().toList().single() as RunEvent.Failed
        assertTrue(parseFailure.message, parseFailure.message.contains("芒格"))
        topic()
        assertTrue(run.nextTopic().toList().last() is RunEvent.Completed)
        topic()
        run.nextTopic().toList()
        topic(vote, "【规则修订】", revision)
        run.nextTopic().toList()
        // Left and reopened: the meeting comes back from the session file.
        assertTrue(run.restore())
        // Restoring brings back the position reached before leaving, which is 4 after the three
        // nextTopic calls that followed the failed start.
        assertEquals(4, run.state().nextIndex)
        // The final topic's second reply carries the resolution and a 【画像同步】 block with one drift
        // and no rules.
        topic("**最终决议**：下季度只做发布。", "【画像同步】", """{"drifts":[{"name":"等状态","detail":"等状态好才动手"}],"rules":[]}""")
        val events = run.nextTopic().toList()

        // The minutes file is named from the restored state's date plus "-Q1". It holds the vote
        // queued before the restore as well as the final resolution.
        val minutes = standIn.read("季度会议/${run.state().date}-Q1.md").orEmpty()
        assertTrue(minutes, minutes.contains("乔布斯=赞成；芒格=反对；老王=有条件") && minutes.contains("下季度只做发布"))
        // The run emits exactly one NeedsConfirmation event, and answering it with its id and
        // "apply" writes the revision.
        val ask = events.filterIsInstance<RunEvent.NeedsConfirmation>().single().confirmation
        run.confirm(Confirmation.Answer(ask.id, "apply"))
        assertTrue(standIn.read("铁律.md").orEmpty().contains("## 铁律 1：先交付"))
        val profile = standIn.read("个人信息.md").orEmpty()
        // The profile gets both the revision's ironReason and the drift line from the 画像同步 block.
        assertTrue(profile, profile.contains("铁律更新：产出优先") && profile.contains("等状态：等状态好才动手"))

        topic()
        run.startMeeting().toList()
        // Starting again after a finished meeting numbers it 2, and startMeeting alone leaves
        // nextIndex at 2.
        assertEquals(2, run.state().number)
        assertEquals(2, run.state().nextIndex)
    }

    @Test
    fun aCardLeftOverFromTheLastMeetingWritesNothingAndClaimsNothing() {
        val run = standIn.app.container.data.committee
        runBlocking {
            run.saveRoster(CommitteeRoster(trustedName = "老王"))
            standIn.write("铁律.md", rules)
            topic(); run.startMeeting().toList()
            topic(); run.nextTopic().toList()
            topic(vote, "【规则修订】", revision); run.nextTopic().toList()
            // The run now ends with the rule revision queued for confirmation but never answered.
            topic("**最终决议**：下季度只做发布。"); run.nextTopic().toList()
        }
        // The Factory reads the application from these extras under APPLICATION_KEY.
        val extras = MutableCreationExtras().apply { this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] = standIn.app }
        val vm = ViewModelProvider.create(ViewModelStore(), CommitteeViewModel.Factory, extras)[CommitteeViewModel::class]
        // The new view model picks up the still-pending confirmation from the finished meeting.
        until(vm) { it.confirmation != null && it.finished }
        topic()
        vm.newMeeting()
        until(vm) { it.number == 2 && !it.running }
        // Applying the old card after meeting 2 has started must leave 铁律.md exactly as written
        // and add no notices.
        vm.confirmIron("apply")
        until(vm) { it.confirmation == null }
        assertEquals(emptyList<String>(), vm.uiState.value.notices)
        assertEquals(rules, standIn.read("铁律.md"))
    }

    /**
     * Polls the state for up to ten seconds. Each pass idles the Robolectric main looper so
     * main-thread work runs, then sleeps 10 ms so background work can proceed. On timeout it fails
     * and shows the last state.
     */
    private fun until(vm: CommitteeViewModel, done: (CommitteeUiState) -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done(vm.uiState.value)) {
            check(System.currentTimeMillis() < end) { "timed out: ${vm.uiState.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
