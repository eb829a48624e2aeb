package com.callerix.gravitywell.core.llm

import com.callerix.gravitywell.core.llm.sse.SseReader
import com.callerix.gravitywell.core.llm.sse.consume
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

/**
 * OkHttp-backed [HttpTransport]. Streams SSE bodies frame-by-frame off the
 * blocking OkHttp source; one-shot calls are bridged onto OkHttp's `enqueue`
 * so the caller thread is released without parking (no blocking fetch on the
 * caller's thread).
 */
class LlmTransport(
    private val client: OkHttpClient = defaultClient(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : HttpTransport {

  /** One-shot calls get finite read and call timeouts so the stream default can be infinite. */
  private val nonStreamClient: OkHttpClient by lazy {
    // newBuilder shares the connection pool and interceptors with client, so only the timeouts
    // differ.
    client.newBuilder()
        .readTimeout(NON_STREAM_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .callTimeout(NON_STREAM_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()
  }

  override fun stream(
      url: String,
      headers: Map<String, String>,
      jsonBody: String,
  ): Flow<StreamChunk> = channelFlow {
    val call = client.newCall(request(url, headers, jsonBody))
    // The blocking execute runs on ioDispatcher; send suspends when the collector lags, so frames
    // are never dropped, only delayed.
    val reader = launch(ioDispatcher) {
      try {
        call.execute().use { response ->
          if (!response.isSuccessful) {
            val peek = response.body.string().take(MAX_ERROR_BODY)
            send(StreamChunk.HttpFailure(response.code, peek, response.header("retry-after")))
            // Returning here skips the Eof, so a non-2xx response yields exactly one HttpFailure
            // and nothing else.
            return@use
          }
          val readEof = SseReader().consume(response.body.source()) { frameData ->
            send(StreamChunk.Frame(frameData))
          }
          // Sent only after consume returns, so a collector always sees every Frame before the
          // Eof.
          send(StreamChunk.Eof(readEof))
        }
      } catch (e: IOException) {
        // A cooperative cancel also lands here (the blocking read is
        // interrupted); only a transport error nobody asked for is an error.
        if (!call.isCanceled()) send(StreamChunk.TransportFailure(e))
      }
    }
    try {
      // Waiting here keeps the channelFlow open until the reader finishes; the flow completes only
      // after the last chunk is sent.
      reader.join()
    } finally {
      // Structured cleanup on every exit path: a peer stop aborts the read
      // mid-body; an early Eof drops the rest of an infinite stream.
      // OkHttp has no interrupt, so close the socket to break a blocked
      // read — without it a read-timeout-infinite call hangs forever.
      call.cancel()
    }
  }

  override suspend fun get(url: String, headers: Map<String, String>): HttpResult =
      enqueueAndAwait(request(url, headers, body = null))

  override suspend fun post(
      url: String,
      headers: Map<String, String>,
      jsonBody: String,
  ): HttpResult = enqueueAndAwait(request(url, headers, jsonBody))

  /**
   * Bridge OkHttp's async [okhttp3.Call.enqueue] to a suspending result. The
   * in-flight call is cancelled in `finally` on every exit, including when the
   * awaiting coroutine is cancelled; without it the request would keep running
   * for up to the read timeout.
   */
  private suspend fun enqueueAndAwait(request: Request): HttpResult {
    val call = nonStreamClient.newCall(request)
    val slot = CompletableDeferred<HttpResult>()
    call.enqueue(
        object : okhttp3.Callback {
          // Cancelling the call from the finally below also lands here; completing a deferred
          // nobody awaits any more has no effect.
          override fun onFailure(call: okhttp3.Call, e: IOException) {
            slot.complete(HttpResult.TransportFailure(e))
          }

          override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
            response.use {
              // A body string() that throws (connection dropped right after
              // headers) must still COMPLETE the deferred, or the enqueueing
              // coroutine parks forever: a 2xx body cut short is a transport
              // failure, not an empty success. MAX_BODY caps the text kept.
              val text = try {
                response.body.string()
              } catch (e: Throwable) {
                if (response.isSuccessful) {
                  slot.complete(HttpResult.TransportFailure(e as? IOException ?: IOException(e)))
                  return@use
                }
                ""
              }.take(MAX_BODY)
              // Exactly one of onFailure or onResponse runs per call, so the deferred is completed
              // once.
              slot.complete(
                  if (response.isSuccessful) HttpResult.Ok(text)
                  else HttpResult.Failure(response.code, text.take(MAX_ERROR_BODY), response.header("retry-after")),
              )
            }
          }
        },
    )
    return try {
      slot.await()
    } finally {
      // Cancelling a call that has already finished has no effect, so this runs on every path
      // without a check.
      call.cancel()
    }
  }

  /** A request with a body is a JSON POST; without one it is a GET. */
  private fun request(
      url: String,
      headers: Map<String, String>,
      body: String?,
  ): Request {
    val builder = Request.Builder().url(url)
    // header replaces any earlier value for the same name, so each map entry yields one header.
    headers.forEach { (name, value) -> builder.header(name, value) }
    // OkHttp rejects a body on GET and requires one on POST, so method and body are chosen
    // together.
    builder.method(
        if (body == null) "GET" else "POST",
        body?.toRequestBody(JSON_MEDIA_TYPE),
    )
    return builder.build()
  }

  private companion object {
    val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /** Cap on the body text kept for a provider error. */
    const val MAX_ERROR_BODY = 4096

    /** Read and call timeout for one-shot non-streaming calls. */
    const val NON_STREAM_READ_TIMEOUT_SECONDS = 180L

    /** Ceiling on the text kept from a one-shot response body (1 MiB). */
    const val MAX_BODY = 1 shl 20

    /**
     * Connect and write are bounded. Read and call timeouts are infinite so a
     * stream can idle. Stuck connections are instead caught cooperatively
     * (cancelling the call aborts the blocked read and closes the socket) and
     * one-shot reads have their own client with a finite readTimeout.
     */
    fun defaultClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(
                HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC },
            )
            .build()
  }
}
