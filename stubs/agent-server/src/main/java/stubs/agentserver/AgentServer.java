/*
 * Stand-in for the agent server: the remote server that docks log in to, register with and take commands
 * from (agent-protocol.md). Plain HTTP on loopback. It makes up no commands: its user gives them (addCommand,
 * POST /stub/commands, or lines appended to a commands file) and reads what docks reported (received,
 * GET /stub/received?path=...). Run: java stubs.agentserver.AgentServer --port 9080 --key abc --secret 123 ...
 */
package stubs.agentserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import pss.com.google.gson.JsonArray;
import pss.com.google.gson.JsonElement;
import pss.com.google.gson.JsonObject;
import pss.com.google.gson.JsonParser;
import pss.javax.servlet.http.Cookie;
import pss.javax.servlet.http.HttpServlet;
import pss.javax.servlet.http.HttpServletRequest;
import pss.javax.servlet.http.HttpServletResponse;
import pss.org.apache.commons.codec.digest.DigestUtils;
import pss.org.apache.commons.io.IOUtils;
import pss.org.eclipse.jetty.server.Server;
import pss.org.eclipse.jetty.server.ServerConnector;
import pss.org.eclipse.jetty.servlet.ServletContextHandler;
import pss.org.eclipse.jetty.servlet.ServletHolder;
import pss.org.eclipse.jetty.websocket.api.Session;
import pss.org.eclipse.jetty.websocket.api.WebSocketAdapter;
import pss.org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import pss.org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class AgentServer {
    private static final String REALM = "API Login";
    private static final String COOKIE = "AGENTSESSION";
    private static final long POLL_WAIT_MS = 25_000;
    private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, String> credentials = new HashMap<>(); // key -> secret
    private final Set<String> nonces = new HashSet<>();
    private final Set<String> sessions = new HashSet<>();
    private final Map<String, Feed> feeds = new HashMap<>();
    private final Deque<JsonObject> pending = new ArrayDeque<>();
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    private int nextCommandId = 1, nextFeedId = 1, nextSubscriptionId = 1, logins;

    private Path firmwareDir, uploadDir, rtaDir, commandFile;
    private Integer proxyPort;
    private String[] features = {};
    private String rtaVersion, minDcVersion;
    private boolean verbose;
    private volatile long clockAheadMs;
    private Server server;
    private ScheduledExecutorService fileWatcher;

    private static class Feed {
        final String id;
        Integer subscriptionId;
        int nextEvent = 1;
        final Map<Integer, JsonObject> events = new HashMap<>(); // long poll: event id -> data
        FeedSocket socket; // null for a long poll feed
        Feed(String id) { this.id = id; }
    }

    public AgentServer(String key, String secret) {
        credentials.put(key, secret);
    }

    /** Folder of firmware images: /api/external/firmware/P serves file P (P/image when P is a folder). */
    public AgentServer firmwareDir(Path dir) { firmwareDir = dir; return this; }
    /** Folder where PUT uploads are stored under their URL path. */
    public AgentServer uploadDir(Path dir) { uploadDir = dir; return this; }
    /** Folder of RTA files, one per type, named after the type: Jar, User, Profile (an extension may follow). */
    public AgentServer rtaDir(Path dir) { rtaDir = dir; return this; }
    /** File of commands, one JSON command (or array) a line; lines appended while running are handed out. */
    public AgentServer commandFile(Path file) { commandFile = file; return this; }
    /** Also listen on this port, e.g. 8081, where the dock's bulk client finds its HTTP proxy. */
    public AgentServer proxyPort(int port) { proxyPort = port; return this; }
    /** interfaceVersion features sent on register, e.g. "rta". */
    public AgentServer features(String... f) { features = f; return this; }
    /** rtaVersion and minSupportedDCVersion handed out by /api/bas/generate (null: left out). */
    public AgentServer rtaVersions(String rta, String minDc) { rtaVersion = rta; minDcVersion = minDc; return this; }
    /** Its clock runs this far ahead of this machine's: time sync answers t1 and t2 by it. */
    public AgentServer clockAhead(long ms) { clockAheadMs = ms; return this; }

    /** Starts on 127.0.0.1:port (0: a free port); returns the port. */
    public int start(int port) throws Exception {
        server = new Server();
        ServerConnector c = new ServerConnector(server);
        c.setHost("127.0.0.1");
        c.setPort(port);
        server.addConnector(c);
        if (proxyPort != null) {
            ServerConnector p = new ServerConnector(server);
            p.setHost("127.0.0.1");
            p.setPort(proxyPort);
            server.addConnector(p);
        }
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setContextPath("/");
        ctx.addServlet(new ServletHolder(new FeedSocketServlet()), "/api-ws-feeds");
        ctx.addServlet(new ServletHolder(new ApiServlet()), "/");
        server.setHandler(ctx);
        server.start();
        if (commandFile != null) {
            fileWatcher = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "agent-commands-file"); t.setDaemon(true); return t; });
            long[] offset = {0};
            fileWatcher.scheduleWithFixedDelay(() -> readCommandFile(offset), 0, 300, TimeUnit.MILLISECONDS);
        }
        return getPort();
    }

    public int getPort() { return ((ServerConnector) server.getConnectors()[0]).getLocalPort(); }

    /** Where uploads are stored (a temporary folder made at the first upload when none was given). */
    private synchronized Path getUploadDir() throws IOException {
        if (uploadDir == null) uploadDir = Files.createTempDirectory("agent-uploads");
        return uploadDir;
    }

    public void stop() throws Exception {
        if (fileWatcher != null) fileWatcher.shutdownNow();
        endSessions();
        server.stop();
    }

    /** Queues a command (ExternalAgentCommandAdto JSON); one without an id gets the next one. Returns its id. */
    public synchronized int addCommand(String json) {
        JsonObject cmd = JsonParser.parseString(json).getAsJsonObject();
        if (!cmd.has("id")) cmd.addProperty("id", nextCommandId);
        int id = cmd.get("id").getAsInt();
        nextCommandId = Math.max(nextCommandId, id + 1);
        pending.add(cmd);
        log("command queued: %s", cmd);
        deliver();
        return id;
    }

    /** The JSON objects docks POSTed to this path (e.g. /api/external/status), oldest first. */
    public synchronized List<JsonObject> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, List.of()));
    }

    /** Waits for a JSON object POSTed to this path that matches. */
    public JsonObject awaitReceived(String path, Predicate<JsonObject> match, long timeoutMs)
            throws InterruptedException, TimeoutException {
        return awaitReceived(path, 0, match, timeoutMs);
    }

    /** Waits for the index-th (from 0) JSON object POSTed to this path. */
    public JsonObject awaitReceived(String path, int index, long timeoutMs) throws InterruptedException, TimeoutException {
        return awaitReceived(path, index, o -> true, timeoutMs);
    }

    private synchronized JsonObject awaitReceived(String path, int from, Predicate<JsonObject> match, long timeoutMs)
            throws InterruptedException, TimeoutException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (int seen = from;; ) {
            List<JsonObject> l = received.getOrDefault(path, List.of());
            for (; seen < l.size(); seen++) {
                if (match.test(l.get(seen))) return l.get(seen);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) throw new TimeoutException("nothing matching POSTed to " + path);
            wait(left);
        }
    }

    /** Waits for a status reporting the result of command 'id'; returns that commandResponse {id, success, error}. */
    public JsonObject awaitCommandResponse(int id, long timeoutMs) throws InterruptedException, TimeoutException {
        JsonObject[] found = {null};
        awaitReceived("/api/external/status", s -> {
            if (!s.has("commandResponses")) return false;
            for (JsonElement r : s.getAsJsonArray("commandResponses")) {
                if (r.getAsJsonObject().get("id").getAsInt() == id) found[0] = r.getAsJsonObject();
            }
            return found[0] != null;
        }, timeoutMs);
        return found[0];
    }

    /** Number of successful logins so far. */
    public synchronized int logins() { return logins; }

    /** Ends every session: web socket feeds are told SESSION_EXPIRED, requests with old cookies get 401. */
    public synchronized void endSessions() {
        sessions.clear();
        for (Feed f : new ArrayList<>(feeds.values())) {
            if (f.socket != null) f.socket.sendAndClose("{\"type\":\"SESSION_EXPIRED\"}");
        }
        feeds.clear();
        notifyAll();
    }

    private void log(String fmt, Object... args) {
        if (verbose) System.out.println("[agent-server] " + String.format(fmt, args));
    }

    private void readCommandFile(long[] offset) {
        try {
            if (!Files.isRegularFile(commandFile) || Files.size(commandFile) <= offset[0]) return;
            byte[] b;
            try (RandomAccessFile f = new RandomAccessFile(commandFile.toFile(), "r")) {
                f.seek(offset[0]);
                b = new byte[(int) (f.length() - offset[0])];
                f.readFully(b);
            }
            int end = new String(b, StandardCharsets.UTF_8).lastIndexOf('\n');
            if (end < 0) return;
            String lines = new String(b, StandardCharsets.UTF_8).substring(0, end + 1);
            offset[0] += lines.getBytes(StandardCharsets.UTF_8).length;
            for (String line : lines.split("\n")) {
                if (!line.isBlank()) addCommands(JsonParser.parseString(line));
            }
        } catch (Exception e) {
            System.err.println("[agent-server] bad commands file: " + e);
        }
    }

    private synchronized JsonArray addCommands(JsonElement e) {
        JsonArray ids = new JsonArray();
        for (JsonElement c : e.isJsonArray() ? e.getAsJsonArray() : List.of(e)) ids.add(addCommand(c.toString()));
        return ids;
    }

    // Hands the queued commands to a subscribed web socket feed, or wakes the long polls.
    private synchronized void deliver() {
        for (Feed f : feeds.values()) {
            if (f.socket != null && f.subscriptionId != null && !pending.isEmpty()) {
                JsonObject ev = new JsonObject();
                ev.addProperty("id", f.nextEvent++);
                ev.add("data", takePending(f));
                JsonObject msg = new JsonObject();
                msg.addProperty("type", "EVENT_DATA");
                msg.add("eventData", ev);
                f.socket.send(msg.toString());
            }
        }
        notifyAll();
    }

    private JsonObject takePending(Feed f) {
        JsonArray cmds = new JsonArray();
        while (!pending.isEmpty()) cmds.add(pending.poll());
        JsonObject event = new JsonObject();
        event.add("agentCommands", cmds);
        JsonObject data = new JsonObject();
        data.add(String.valueOf(f.subscriptionId), event);
        log("feed %s: %s", f.id, data);
        return data;
    }

    private static String random() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return DigestUtils.md5Hex(b);
    }

    private synchronized boolean digestOk(HttpServletRequest req) {
        String h = req.getHeader("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Digest ", 0, 7)) return false;
        Map<String, String> p = new HashMap<>();
        Matcher m = DIGEST_PARAM.matcher(h.substring(7));
        while (m.find()) p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        String user = p.get("username"), secret = credentials.get(user), nonce = p.get("nonce"), qop = p.get("qop");
        if (secret == null || !nonces.contains(nonce) || !REALM.equals(p.get("realm"))) return false;
        String ha1 = DigestUtils.md5Hex(user + ":" + REALM + ":" + secret);
        String ha2 = DigestUtils.md5Hex(req.getMethod() + ":" + p.get("uri"));
        String expected = qop == null ? DigestUtils.md5Hex(ha1 + ":" + nonce + ":" + ha2)
                : DigestUtils.md5Hex(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" + ha2);
        return expected.equalsIgnoreCase(p.get("response"));
    }

    private synchronized boolean hasSession(String token) { return token != null && sessions.contains(token); }

    private class ApiServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
            long receivedMs = System.currentTimeMillis();
            String path = req.getRequestURI(), method = req.getMethod();
            if (path.startsWith("/stub/")) {
                control(path, req, rsp);
            } else if (method.equals("PUT")) {
                upload(path, req, rsp);
            } else if (path.equals("/api/account/auth") && method.equals("POST")) {
                login(req, rsp);
            } else {
                String token = null;
                for (Cookie c : req.getCookies() == null ? new Cookie[0] : req.getCookies()) {
                    if (c.getName().equals(COOKIE)) token = c.getValue();
                }
                if (!hasSession(token)) {
                    unauthorised(rsp);
                    return;
                }
                String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                JsonElement json = body.isBlank() ? null : JsonParser.parseString(body);
                if (method.equals("POST") && json != null && json.isJsonObject()) record(path, json.getAsJsonObject());
                api(method, path, token, json, receivedMs, req, rsp);
            }
        }
    }

    private synchronized void record(String path, JsonObject body) {
        received.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
        log("%s %s", path, body);
        notifyAll();
    }

    private void login(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
        synchronized (this) {
            if (digestOk(req)) {
                String token = random();
                sessions.add(token);
                logins++;
                log("login %d", logins);
                rsp.addHeader("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
                rsp.setStatus(200);
                return;
            }
        }
        unauthorised(rsp);
    }

    // A 401 always carries a fresh challenge; only the login takes digest credentials, other calls need the session.
    private synchronized void unauthorised(HttpServletResponse rsp) {
        String nonce = random();
        nonces.add(nonce);
        rsp.setHeader("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", qop=\"auth\"");
        rsp.setStatus(401);
    }

    private void api(String method, String path, String token, JsonElement body, long receivedMs,
                     HttpServletRequest req, HttpServletResponse rsp) throws IOException {
        JsonObject out = new JsonObject();
        Matcher poll = Pattern.compile("/api-feeds/([^/]+)/events/(\\d+)").matcher(path);
        if (method.equals("GET") && poll.matches()) {
            longPoll(poll.group(1), Integer.parseInt(poll.group(2)), token, rsp);
            return;
        }
        switch (method + " " + path) {
            case "POST /api/external/register": {
                JsonArray f = new JsonArray();
                for (String s : features) f.add(s);
                JsonObject iv = new JsonObject();
                iv.add("features", f);
                out.add("interfaceVersion", iv);
                break;
            }
            case "POST /api/feeds":
                synchronized (this) {
                    Feed feed = new Feed("F" + nextFeedId++);
                    feeds.put(feed.id, feed);
                    out.addProperty("feedId", feed.id);
                }
                break;
            case "POST /api/external/subscribe":
                synchronized (this) {
                    Feed feed = feeds.get(body.getAsJsonObject().get("feedId").getAsString());
                    if (feed == null) {
                        rsp.setStatus(404);
                        return;
                    }
                    feed.subscriptionId = nextSubscriptionId++;
                    out.addProperty("subscriptionId", feed.subscriptionId);
                }
                // commands queued before a web socket feed was subscribed follow the answer
                reply(rsp, out.toString());
                rsp.flushBuffer();
                deliver();
                return;
            case "POST /api/time/sync":
                out.addProperty("t0", body.getAsJsonObject().get("t0").getAsLong());
                out.addProperty("t1", receivedMs + clockAheadMs);
                out.addProperty("t2", System.currentTimeMillis() + clockAheadMs);
                out.addProperty("t3", 0);
                break;
            case "GET /api/external/timezone":
                reply(rsp, "\"" + ZoneId.systemDefault().getRules().getOffset(java.time.Instant.now()).getTotalSeconds() / 60 + "\"");
                return;
            case "POST /api/bas/generate":
                synchronized (this) {
                    String key = "rta-" + random(), secret = random();
                    credentials.put(key, secret);
                    out.addProperty("apiKey", key);
                    out.addProperty("apiSecret", secret);
                    out.addProperty("expires", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365));
                    if (rtaVersion != null) out.addProperty("rtaVersion", rtaVersion);
                    if (minDcVersion != null) out.addProperty("minSupportedDCVersion", minDcVersion);
                }
                break;
            case "GET /api/bas/hashes": {
                JsonArray hashes = new JsonArray();
                for (Path f : rtaFiles()) {
                    JsonObject h = new JsonObject();
                    h.addProperty("type", f.getFileName().toString().split("\\.")[0]);
                    h.addProperty("hash", sha256(f));
                    h.addProperty("size", Files.size(f));
                    hashes.add(h);
                }
                out.add("hashes", hashes);
                break;
            }
            case "POST /api/external/status":
            case "POST /api/external/touchAssignScan":
            case "POST /api/external/dcBasStatus":
            case "POST /api/bas/eventLogs":
                rsp.setStatus(204);
                return;
            default:
                if (method.equals("GET") && path.startsWith("/api/external/firmware/") && firmwareDir != null) {
                    Path f = inside(firmwareDir, path.substring("/api/external/firmware/".length()));
                    if (f != null && Files.isDirectory(f)) f = f.resolve("image");
                    if (f != null && Files.isRegularFile(f)) {
                        sendFile(rsp, f, 0, Files.size(f));
                        return;
                    }
                } else if (method.equals("GET") && path.startsWith("/api/bas/data/")) {
                    String hash = path.substring("/api/bas/data/".length());
                    for (Path f : rtaFiles()) {
                        if (sha256(f).equals(hash)) {
                            long o = req.getParameter("o") == null ? 0 : Long.parseLong(req.getParameter("o"));
                            long s = req.getParameter("s") == null ? Files.size(f) - o : Long.parseLong(req.getParameter("s"));
                            sendFile(rsp, f, o, Math.max(0, Math.min(s, Files.size(f) - o)));
                            return;
                        }
                    }
                }
                rsp.setStatus(404);
                return;
        }
        reply(rsp, out.toString());
    }

    private void longPoll(String feedId, int n, String token, HttpServletResponse rsp) throws IOException {
        JsonObject out = new JsonObject();
        synchronized (this) {
            Feed f = feeds.get(feedId);
            if (!hasSession(token)) {
                unauthorised(rsp);
                return;
            }
            if (f == null || f.socket != null) {
                rsp.setStatus(404);
                return;
            }
            f.events.keySet().removeIf(k -> k < n);
            long end = System.currentTimeMillis() + POLL_WAIT_MS;
            JsonObject data;
            while (true) {
                if (!hasSession(token)) {
                    unauthorised(rsp);
                    return;
                }
                if (!f.events.containsKey(n) && f.subscriptionId != null && !pending.isEmpty()) f.events.put(n, takePending(f));
                data = f.events.get(n);
                long left = end - System.currentTimeMillis();
                if (data != null || left <= 0) break;
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    rsp.setStatus(503);
                    return;
                }
            }
            out.addProperty("nextId", data == null ? n : n + 1);
            out.add("data", data == null ? new JsonObject() : data);
        }
        reply(rsp, out.toString());
    }

    private void control(String path, HttpServletRequest req, HttpServletResponse rsp) throws IOException {
        switch (req.getMethod() + " " + path) {
            case "POST /stub/commands": {
                JsonObject out = new JsonObject();
                out.add("ids", addCommands(JsonParser.parseString(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8))));
                reply(rsp, out.toString());
                return;
            }
            case "GET /stub/received": {
                JsonArray a = new JsonArray();
                for (JsonObject o : received(req.getParameter("path"))) a.add(o);
                reply(rsp, a.toString());
                return;
            }
            case "POST /stub/end-sessions":
                endSessions();
                rsp.setStatus(204);
                return;
            default:
                rsp.setStatus(404);
        }
    }

    private void upload(String path, HttpServletRequest req, HttpServletResponse rsp) throws IOException {
        Path f = inside(getUploadDir(), path.substring(1));
        if (f == null || path.length() < 2) {
            rsp.setStatus(400);
            return;
        }
        Files.createDirectories(f.getParent());
        try (InputStream in = req.getInputStream()) {
            Files.copy(in, f, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        log("upload %s: %d bytes in %s", path, Files.size(f), f);
        rsp.setStatus(200);
    }

    private static Path inside(Path dir, String rel) {
        Path f = dir.resolve(rel).normalize();
        return f.startsWith(dir.normalize()) ? f : null;
    }

    private List<Path> rtaFiles() throws IOException {
        if (rtaDir == null) return List.of();
        try (Stream<Path> s = Files.list(rtaDir)) {
            return s.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private static String sha256(Path f) throws IOException {
        try (InputStream in = Files.newInputStream(f)) {
            return DigestUtils.sha256Hex(in);
        }
    }

    private static void reply(HttpServletResponse rsp, String json) throws IOException {
        rsp.setStatus(200);
        rsp.setContentType("application/json");
        rsp.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpServletResponse rsp, Path f, long offset, long length) throws IOException {
        rsp.setStatus(200);
        rsp.setContentType("application/octet-stream");
        rsp.setContentLengthLong(length);
        try (InputStream in = Files.newInputStream(f); OutputStream out = rsp.getOutputStream()) {
            IOUtils.copyLarge(in, out, offset, length);
        }
    }

    private class FeedSocketServlet extends WebSocketServlet {
        @Override
        public void configure(WebSocketServletFactory factory) {
            factory.setCreator((req, rsp) -> {
                String token = null;
                for (HttpCookie c : req.getCookies()) {
                    if (c.getName().equals(COOKIE)) token = c.getValue();
                }
                if (hasSession(token)) return new FeedSocket(token);
                try {
                    rsp.sendForbidden("no session");
                } catch (IOException ignored) {
                }
                return null;
            });
        }
    }

    /** One web socket feed: CREATE_RESPONSE on connect, EVENT_DATA when commands come, KEEP_ALIVE answering the client's. */
    private class FeedSocket extends WebSocketAdapter {
        private final String token;
        private Feed feed;

        FeedSocket(String token) { this.token = token; }

        @Override
        public void onWebSocketConnect(Session s) {
            super.onWebSocketConnect(s);
            synchronized (AgentServer.this) {
                if (!hasSession(token)) {
                    sendAndClose("{\"type\":\"SESSION_EXPIRED\"}");
                    return;
                }
                feed = new Feed("F" + nextFeedId++);
                feed.socket = this;
                feeds.put(feed.id, feed);
                send("{\"type\":\"CREATE_RESPONSE\",\"response\":{\"feedId\":\"" + feed.id + "\"}}");
            }
        }

        @Override
        public void onWebSocketText(String text) {
            if (JsonParser.parseString(text).getAsJsonObject().has("keepAlive")) send("{\"type\":\"KEEP_ALIVE\"}");
        }

        @Override
        public void onWebSocketClose(int status, String reason) {
            synchronized (AgentServer.this) {
                if (feed != null) feeds.remove(feed.id);
            }
            super.onWebSocketClose(status, reason);
        }

        void send(String msg) {
            if (isConnected()) getRemote().sendStringByFuture(msg);
        }

        void sendAndClose(String msg) {
            if (!isConnected()) return;
            Session s = getSession();
            getRemote().sendStringByFuture(msg);
            s.close(1000, "session ended");
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> a = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) a.put(args[i], args[i + 1]);
        AgentServer s = new AgentServer(a.getOrDefault("--key", "abc"), a.getOrDefault("--secret", "123"));
        s.verbose = true;
        if (a.containsKey("--firmware")) s.firmwareDir(Paths.get(a.get("--firmware")));
        if (a.containsKey("--uploads")) s.uploadDir(Paths.get(a.get("--uploads")));
        if (a.containsKey("--rta")) s.rtaDir(Paths.get(a.get("--rta")));
        if (a.containsKey("--commands")) s.commandFile(Paths.get(a.get("--commands")));
        if (a.containsKey("--proxy-port")) s.proxyPort(Integer.parseInt(a.get("--proxy-port")));
        if (a.containsKey("--features")) s.features(a.get("--features").split(","));
        s.rtaVersions(a.get("--rta-version"), a.get("--min-dc-version"));
        int port = s.start(Integer.parseInt(a.getOrDefault("--port", "9080")));
        System.out.println("[agent-server] listening on 127.0.0.1:" + port);
        s.server.join();
    }
}
