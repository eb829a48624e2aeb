/*
 * LLM endpoint stand-in. This is NOT a model: it is a small local HTTPS server that speaks the
 * Anthropic Messages style (POST /v1/messages) and the OpenAI chat-completions style
 * (POST /v1/chat/completions), plus GET /v1/models, so that the app can be run and tested here
 * without a real endpoint. Replies are texts supplied by whoever runs it (enqueued strings, then files from a reply
 * folder in file-name order) or, when none is left, an echo of the last user message.
 *
 * Run on its own (Java 17 single-file launcher), from the repository root:
 *   java stubs/llm/llmstandin/LlmStandIn.java --port 8443 --key test-key --model some-model \
 *        [--replies DIR] [--keystore stubs/llm/standin.p12] [--storepass standin]
 * Or from tests: LlmStandIn s = LlmStandIn.start(0, key, models, replyDir, keystore, password);
 * Only JDK classes are used. See stubs/llm/README.md.
 */
package llmstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.net.ssl.*;

/**
 * Serves a local HTTPS imitation of the Anthropic Messages and OpenAI chat-completions endpoints
 * on 127.0.0.1. It answers with queued texts, then unused reply files, then an echo of the last
 * user message, rather than with generated text. Each route accepts whatever model name the
 * request carries.
 */
public final class LlmStandIn implements AutoCloseable {
    private final HttpsServer server;
    private final ExecutorService executor;
    private final String apiKey;
    private final List<String> models;
    private final Path replyDir; // may be null
    private final KeyStore keyStore;
    private final ArrayDeque<String> queue = new ArrayDeque<>();
    private final Set<String> usedFiles = new HashSet<>();
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong ids = new AtomicLong();

    public static void main(String[] args) throws Exception {
        int port = 8443;
        String key = null, storePass = "standin";
        List<String> models = new ArrayList<>();
        Path replies = null, keystore = Paths.get("stubs/llm/standin.p12");
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("-h") || a.equals("--help")) { usage(null); return; }
            if (i + 1 >= args.length) usage("missing value for " + a);
            String v = args[++i];
            switch (a) {
                case "--port": port = Integer.parseInt(v); break;
                case "--key": key = v; break;
                case "--model": for (String m : v.split(",")) if (!m.isBlank()) models.add(m.trim()); break;
                case "--replies": replies = Paths.get(v); break;
                case "--keystore": keystore = Paths.get(v); break;
                case "--storepass": storePass = v; break;
                default: usage("unknown option " + a);
            }
        }
        if (key == null || key.isBlank()) usage("--key is required");
        LlmStandIn s = start(port, key, models, replies, keystore, storePass.toCharArray());
        System.err.println("[llm-stand-in] listening on " + s.baseUrl() + " models=" + models
                + (replies == null ? "" : " replies=" + replies));
    }

    private static void usage(String error) {
        if (error != null) System.err.println("error: " + error);
        System.err.println("usage: java stubs/llm/llmstandin/LlmStandIn.java --key KEY [--port 8443]"
                + " [--model NAME[,NAME]]... [--replies DIR] [--keystore stubs/llm/standin.p12] [--storepass standin]");
        if (error != null) System.exit(2);
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port). replyDir may be null. */
    public static LlmStandIn start(int port, String apiKey, List<String> models, Path replyDir,
                                   Path keystore, char[] password) throws IOException {
        try { return new LlmStandIn(port, apiKey, models, replyDir, keystore, password); }
        catch (GeneralSecurityException e) { throw new IOException("cannot set up TLS from " + keystore + ": " + e, e); }
    }

    private LlmStandIn(int port, String apiKey, List<String> models, Path replyDir, Path keystore,
                       char[] password) throws IOException, GeneralSecurityException {
        this.apiKey = apiKey;
        this.models = models == null ? List.of() : List.copyOf(models);
        this.replyDir = replyDir;
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { keyStore.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "llm-stand-in"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    /** "https://127.0.0.1:PORT", the base URL to give the app. */
    public String baseUrl() { return "https://127.0.0.1:" + port(); }

    /** Queues a reply text; queued texts are served first, in order, before the reply folder. */
    public synchronized void enqueue(String text) { queue.addLast(text); }

    /** Request bodies of all POSTs received so far, in arrival order. */
    public List<String> receivedBodies() { synchronized (bodies) { return List.copyOf(bodies); } }

    /** A trust manager that trusts this server's certificate (for an OkHttp client in tests). */
    public X509TrustManager trustManager() {
        try { TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); f.init(keyStore);
              return (X509TrustManager) f.getTrustManagers()[0]; }
        catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    /** SSLContext trusting this server's certificate: clientSslContext().getSocketFactory(). */
    public SSLContext clientSslContext() {
        try { SSLContext c = SSLContext.getInstance("TLS"); c.init(null, new TrustManager[] {trustManager()}, null); return c; }
        catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    @Override public void close() { server.stop(0); executor.shutdownNow(); }

    // ── HTTP ──────────────────────────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        // Raw request target, not getPath(): "//v1/x" (a base URL with a trailing slash) would parse as host "v1".
        String method = ex.getRequestMethod(), path = ex.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/{2,}", "/");
        int status; String note = "";
        try {
            boolean anthropic = path.equals("/v1/messages"), openai = path.equals("/v1/chat/completions");
            String xKey = ex.getRequestHeaders().getFirst("x-api-key");
            String auth = ex.getRequestHeaders().getFirst("authorization");
            boolean bearerOk = ("Bearer " + apiKey).equals(auth), xOk = apiKey.equals(xKey);
            boolean errAnthropic = anthropic || (!openai && (xKey != null || ex.getRequestHeaders().containsKey("anthropic-version")));
            if (!anthropic && !openai && !path.equals("/v1/models")) {
                status = error(ex, 404, errAnthropic, "not_found_error", "no such path: " + path);
            } else if (!method.equals(path.equals("/v1/models") ? "GET" : "POST")) {
                status = error(ex, 405, errAnthropic, "invalid_request_error", "method " + method + " not allowed on " + path);
            } else if (anthropic ? !xOk : openai ? !bearerOk : !(xOk || bearerOk)) {
                status = errAnthropic ? error(ex, 401, true, "authentication_error", "invalid x-api-key")
                                      : error(ex, 401, false, "invalid_request_error", "Incorrect API key provided");
            } else if (path.equals("/v1/models")) {
                // The model list has only id, object, type and display_name, with no paging or
                // creation fields, and is the same for both auth styles. The Anthropic and OpenAI
                // list endpoints each return their own richer shape.
                status = send(ex, 200, "{\"data\":[" + models.stream()
                        .map(m -> "{\"id\":" + q(m) + ",\"object\":\"model\",\"type\":\"model\",\"display_name\":" + q(m) + "}")
                        .collect(Collectors.joining(",")) + "]}");
            } else {
                String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                bodies.add(raw);
                Object parsed;
                try { parsed = new Json(raw).parse(); } catch (RuntimeException e) { parsed = null; note = e.getMessage(); }
                // Only a messages array is checked. The Anthropic API also requires model and
                // max_tokens, and OpenAI requires model, but here a request without them still
                // succeeds. max_tokens, temperature and similar fields are ignored, so the reply
                // is never truncated.
                if (!(parsed instanceof Map) || !(((Map<?, ?>) parsed).get("messages") instanceof List)) {
                    status = error(ex, 400, anthropic, "invalid_request_error", "body must be a JSON object with messages" + (note.isEmpty() ? "" : ": " + note));
                } else {
                    Map<?, ?> body = (Map<?, ?>) parsed;
                    String[] src = new String[1];
                    String text = nextReply(body, src);
                    boolean stream = Boolean.TRUE.equals(body.get("stream"));
                    note = (stream ? "stream" : "json") + " reply=" + src[0];
                    String model = body.get("model") instanceof String ? (String) body.get("model") : models.isEmpty() ? "stand-in" : models.get(0);
                    // Token counts are estimated as a quarter of the character count, with a
                    // minimum of 1. For example, a 10-character prompt gives 10 / 4 = 2 input
                    // tokens. The real services report tokenizer counts.
                    int in = Math.max(1, inputChars(body) / 4), out = Math.max(1, text.length() / 4);
                    status = anthropic ? anthropic(ex, stream, model, text, in, out) : openai(ex, stream, model, text, in, out);
                }
            }
        } catch (IOException | RuntimeException e) {
            status = 500; note = e.toString();
            try { error(ex, 500, false, "api_error", "stand-in failure: " + e); } catch (IOException | RuntimeException ignored) { }
        } finally {
            ex.close();
        }
        System.err.println("[llm-stand-in] " + method + " " + path + " " + status + (note.isEmpty() ? "" : " " + note));
    }

    private int anthropic(HttpExchange ex, boolean stream, String model, String text, int in, int out) throws IOException {
        String id = "msg_standin_" + ids.incrementAndGet();
        if (!stream) {
            return send(ex, 200, "{\"id\":" + q(id) + ",\"type\":\"message\",\"role\":\"assistant\",\"model\":" + q(model)
                    + ",\"content\":[{\"type\":\"text\",\"text\":" + q(text) + "}],\"stop_reason\":\"end_turn\",\"stop_sequence\":null"
                    + ",\"usage\":{\"input_tokens\":" + in + ",\"output_tokens\":" + out + "}}");
        }
        OutputStream os = openStream(ex);
        frame(os, "message_start", "{\"type\":\"message_start\",\"message\":{\"id\":" + q(id) + ",\"type\":\"message\",\"role\":\"assistant\""
                + ",\"model\":" + q(model) + ",\"content\":[],\"stop_reason\":null,\"stop_sequence\":null"
                + ",\"usage\":{\"input_tokens\":" + in + ",\"output_tokens\":1}}}");
        // The real Anthropic stream may also send ping events; this one sends only the message and
        // content-block events.
        frame(os, "content_block_start", "{\"type\":\"content_block_start\",\"index\":0,\"content_block\":{\"type\":\"text\",\"text\":\"\"}}");
        for (String c : chunks(text)) {
            frame(os, "content_block_delta", "{\"type\":\"content_block_delta\",\"index\":0,\"delta\":{\"type\":\"text_delta\",\"text\":" + q(c) + "}}");
        }
        frame(os, "content_block_stop", "{\"type\":\"content_block_stop\",\"index\":0}");
        frame(os, "message_delta", "{\"type\":\"message_delta\",\"delta\":{\"stop_reason\":\"end_turn\",\"stop_sequence\":null},\"usage\":{\"output_tokens\":" + out + "}}");
        frame(os, "message_stop", "{\"type\":\"message_stop\"}");
        os.close();
        return 200;
    }

    private int openai(HttpExchange ex, boolean stream, String model, String text, int in, int out) throws IOException {
        String id = "chatcmpl-standin-" + ids.incrementAndGet();
        String head = "{\"id\":" + q(id) + ",\"object\":\"" + (stream ? "chat.completion.chunk" : "chat.completion")
                + "\",\"created\":" + System.currentTimeMillis() / 1000 + ",\"model\":" + q(model) + ",\"choices\":[";
        String usage = "\"usage\":{\"prompt_tokens\":" + in + ",\"completion_tokens\":" + out + ",\"total_tokens\":" + (in + out) + "}";
        if (!stream) {
            return send(ex, 200, head + "{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":" + q(text)
                    + "},\"finish_reason\":\"stop\"}]," + usage + "}");
        }
        OutputStream os = openStream(ex);
        frame(os, null, head + "{\"index\":0,\"delta\":{\"role\":\"assistant\",\"content\":\"\"},\"finish_reason\":null}]}");
        for (String c : chunks(text)) {
            frame(os, null, head + "{\"index\":0,\"delta\":{\"content\":" + q(c) + "},\"finish_reason\":null}]}");
        }
        frame(os, null, head + "{\"index\":0,\"delta\":{},\"finish_reason\":\"stop\"}]}");
        // The usage chunk with empty choices is always sent. OpenAI sends it only when
        // stream_options.include_usage is true.
        frame(os, null, head + "]," + usage + "}");
        frame(os, null, "[DONE]");
        os.close();
        return 200;
    }

    private static OutputStream openStream(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0); // 0 = chunked
        return ex.getResponseBody();
    }

    private static void frame(OutputStream os, String event, String data) throws IOException {
        os.write(((event == null ? "" : "event: " + event + "\n") + "data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        os.flush();
    }

    private static int send(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        return status;
    }

    private static int error(HttpExchange ex, int status, boolean anthropic, String type, String message) throws IOException {
        String err = "{\"type\":" + q(type) + ",\"message\":" + q(message) + "}";
        return send(ex, status, anthropic ? "{\"type\":\"error\",\"error\":" + err + "}"
                : "{\"error\":{\"message\":" + q(message) + ",\"type\":" + q(type) + "}}");
    }

    // ── replies ───────────────────────────────────────────────────────────────────────────────

    /** Queue first, then the next unused file of the reply folder by name, then an echo. */
    private synchronized String nextReply(Map<?, ?> body, String[] source) throws IOException {
        if (!queue.isEmpty()) { source[0] = "queue"; return queue.removeFirst(); }
        if (replyDir != null && Files.isDirectory(replyDir)) {
            List<Path> files;
            try (Stream<Path> s = Files.list(replyDir)) {
                files = s.filter(Files::isRegularFile).filter(p -> !p.getFileName().toString().startsWith("."))
                        .sorted().collect(Collectors.toList());
            }
            for (Path f : files) {
                if (usedFiles.add(f.getFileName().toString())) { source[0] = "file:" + f.getFileName(); return Files.readString(f); }
            }
        }
        source[0] = "echo";
        String last = "";
        for (Object m : (List<?>) body.get("messages")) {
            if (m instanceof Map && "user".equals(((Map<?, ?>) m).get("role"))) last = textOf(((Map<?, ?>) m).get("content"));
        }
        return last;
    }

    /** Content as a string, or the joined text of an array of {type:text,text} blocks. */
    private static String textOf(Object content) {
        if (content instanceof String) return (String) content;
        StringBuilder sb = new StringBuilder();
        if (content instanceof List) for (Object b : (List<?>) content) {
            if (b instanceof Map && ((Map<?, ?>) b).get("text") instanceof String) sb.append((String) ((Map<?, ?>) b).get("text"));
        }
        return sb.toString();
    }

    private static int inputChars(Map<?, ?> body) {
        int n = textOf(body.get("system")).length();
        for (Object m : (List<?>) body.get("messages")) if (m instanceof Map) n += textOf(((Map<?, ?>) m).get("content")).length();
        return n;
    }

    /** Splits text into up to 4 pieces without cutting a surrogate pair. */
    private static List<String> chunks(String text) {
        List<String> out = new ArrayList<>();
        int size = Math.max(1, (text.length() + 3) / 4), i = 0;
        while (i < text.length()) {
            int end = Math.min(text.length(), i + size);
            if (end < text.length() && Character.isLowSurrogate(text.charAt(end))) end++;
            out.add(text.substring(i, end));
            i = end;
        }
        return out;
    }

    // ── minimal JSON ──────────────────────────────────────────────────────────────────────────

    /** JSON string literal with standard escapes. */
    static String q(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int k = "\"\\\n\r\t\b\f".indexOf(c);
            if (k >= 0) sb.append('\\').append("\"\\nrtbf".charAt(k));
            else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** Reader: objects → LinkedHashMap, arrays → ArrayList, numbers → Double, plus String/Boolean/null. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object parse() { Object v = value(); ws(); if (i != s.length()) throw fail("trailing characters"); return v; }

        private Object value() {
            ws();
            if (i >= s.length()) throw fail("unexpected end");
            switch (s.charAt(i)) {
                case '{': {
                    i++; ws();
                    Map<String, Object> m = new LinkedHashMap<>();
                    if (peek('}')) return m;
                    do { ws(); String k = string(); ws(); expect(':'); m.put(k, value()); ws(); } while (peek(','));
                    expect('}'); return m;
                }
                case '[': {
                    i++; ws();
                    List<Object> a = new ArrayList<>();
                    if (peek(']')) return a;
                    do { a.add(value()); ws(); } while (peek(','));
                    expect(']'); return a;
                }
                case '"': return string();
                case 't': word("true"); return Boolean.TRUE;
                case 'f': word("false"); return Boolean.FALSE;
                case 'n': word("null"); return null;
                default: {
                    int start = i;
                    while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
                    try { return Double.parseDouble(s.substring(start, i)); } catch (NumberFormatException e) { throw fail("bad value"); }
                }
            }
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw fail("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (i >= s.length()) throw fail("bad escape");
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': // a surrogate pair arrives as two escapes and joins up in the builder
                        try { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                        catch (RuntimeException x) { throw fail("bad \\u escape"); }
                        break;
                    case '"': case '\\': case '/': sb.append(e); break;
                    default: throw fail("bad escape");
                }
            }
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private boolean peek(char c) { if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        private void expect(char c) { if (!peek(c)) throw fail("expected '" + c + "'"); }
        private void word(String w) { if (!s.startsWith(w, i)) throw fail("bad literal"); i += w.length(); }
        private IllegalArgumentException fail(String why) { return new IllegalArgumentException("JSON " + why + " at " + i); }
    }
}
