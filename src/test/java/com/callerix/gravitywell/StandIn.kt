package com.callerix.gravitywell

import androidx.test.core.app.ApplicationProvider
import com.callerix.gravitywell.core.llm.LlmProtocol
import com.callerix.gravitywell.core.settings.AppSettings
import com.callerix.gravitywell.core.settings.EndpointConfig
import com.callerix.gravitywell.core.settings.EndpointSlot
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import llmstandin.LlmStandIn
import org.junit.rules.ExternalResource

/** Starts the LLM stand-in from stubs/llm on a free port of 127.0.0.1. */
object StandIn {
    const val KEY = "test-key"
    const val ANTHROPIC_MODEL = "claude-sonnet-4-5"
    const val OPENAI_MODEL = "gpt-4o-mini"

    fun start(): LlmStandIn = LlmStandIn.start(
        0, KEY, listOf(ANTHROPIC_MODEL, OPENAI_MODEL), null,
        Paths.get("stubs/llm/standin.p12"), "standin".toCharArray(),
    )
}

/**
 * Put before the compose rule (`@get:Rule(order = 0)`): starts the stand-in and, before the
 * activity launches, points the app's endpoint at it through the app's own stores. With
 * [onboarded], the workspace is scaffolded and onboarding marked done, so Home opens directly.
 */
class StandInRule(private val onboarded: Boolean = true) : ExternalResource() {
    lateinit var server: LlmStandIn
    val app: GravityWellApp get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        server = StandIn.start()
        val container = app.container
        runBlocking {
            // From defaults: the settings DataStore outlives the app between tests.
            container.settingsStore.update {
                AppSettings(
                    deep = EndpointConfig(rawUrl = server.baseUrl(), protocol = LlmProtocol.ANTHROPIC, model = StandIn.ANTHROPIC_MODEL),
                    onboardingCompleted = onboarded,
                )
            }
            container.secretStore.setApiKey(EndpointSlot.DEEP, StandIn.KEY)
            if (onboarded) container.data.initializer.scaffold()
        }
    }

    override fun after() = server.close()

    /** Writes [text] to the workspace file at [path], e.g. settled iron rules. */
    fun write(path: String, text: String) = runBlocking { app.container.workspace.write(path, text) }

    fun read(path: String): String? = runBlocking { app.container.workspace.read(path) }
}
