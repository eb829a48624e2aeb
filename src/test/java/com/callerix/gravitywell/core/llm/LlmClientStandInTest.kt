/*
 * Drives the app's LlmClient against the LLM server started by StandIn, once per LlmProtocol
 * entry. A queued reply must come back as text deltas ending in Completed, and a wrong key must
 * fail as Unauthorized. A separate case calls LlmTransport directly against a raw socket whose
 * reply is shorter than it declares.
 */
package com.callerix.gravitywell.core.llm

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callerix.gravitywell.GravityWellApp
import com.callerix.gravitywell.StandIn
import com.callerix.gravitywell.core.settings.EndpointConfig
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import llmstandin.LlmStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The app's own LlmClient, as AppContainer builds it, against the stand-in over HTTPS. */
@RunWith(AndroidJUnit4::class)
class LlmClientStandInTest {
    private lateinit var server: LlmStandIn
    /**
     * A getter, so each use reads the client from the current application's container.
     */
    private val client get() = ApplicationProvider.getApplicationContext<GravityWellApp>().container.llmClient

    /**
     * Each test gets its own server on a free port, which is closed after the test.
     */
    @Before fun start() { server = StandIn.start() }
    @After fun stop() = server.close()

    /**
     * Picks the model the server was started with: the Anthropic model for ANTHROPIC, the OpenAI
     * model for every other protocol.
     */
    private fun config(protocol: LlmProtocol) = EndpointConfig(
        rawUrl = server.baseUrl(),
        protocol = protocol,
        model = if (protocol == LlmProtocol.ANTHROPIC) StandIn.ANTHROPIC_MODEL else StandIn.OPENAI_MODEL,
    )

    private fun request(config: EndpointConfig) =
        LlmRequest(model = config.model, messages = listOf(LlmMessage(LlmMessage.Role.USER, "你好")), maxTokens = 64)

    @Test
    fun streamsAReplyInEachProtocol() = runBlocking {
        for (protocol in LlmProtocol.entries) {
            // Queues the next reply the server returns; the protocol name in it ties the text to
            // this pass of the loop.
            server.enqueue("引力井收到：$protocol")
            val cfg = config(protocol)
            val events = client.stream(cfg, StandIn.KEY, request(cfg)).toList()
            // Joins every TextDelta in order; other event kinds are left out of the comparison.
            val text = events.filterIsInstance<LlmStreamEvent.TextDelta>().joinToString("") { it.text }
            assertEquals("引力井收到：$protocol", text)
            assertTrue(events.last() is LlmStreamEvent.Completed)
        }
    }

    @Test
    fun aWrongKeyIsUnauthorized() = runBlocking {
        for (protocol in LlmProtocol.entries) {
            val cfg = config(protocol)
            // runCatching captures the exception thrown while collecting the flow, and the
            // protocol and error go into the assertion message.
            val error = runCatching { client.stream(cfg, "wrong-key", request(cfg)).toList() }.exceptionOrNull()
            assertTrue("$protocol: $error", error is LlmError.Unauthorized)
        }
    }

    @Test
    fun aReplyCutShortIsATransportFailure() = runBlocking {
        // Port 0 lets the OS pick a free port; use closes the listening socket after the check.
        ServerSocket(0).use { socket ->
            thread {
                socket.accept().use {
                    // Consumes the request before writing the reply.
                    it.getInputStream().read(ByteArray(8192))
                    // Declares a 100-byte body but sends only the 11 bytes of {"content": before
                    // the socket closes, so the body ends early.
                    it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"content\":".toByteArray())
                }
            }
            // Plain HTTP with no headers and an empty JSON object; the failure is returned as an
            // HttpResult value rather than thrown.
            val result = LlmTransport().post("http://127.0.0.1:${socket.localPort}/v1/messages", emptyMap(), "{}")
            assertTrue("$result", result is HttpResult.TransportFailure)
        }
    }
}
