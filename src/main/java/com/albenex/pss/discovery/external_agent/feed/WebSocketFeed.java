/*
 * Keeps one websocket feed per instance. setup turns the HTTP base URL into a websocket URL and
 * connects with the HTTP client's cookies, registering this object as the listener. Server text
 * messages are parsed as JSON and dispatched by type: the create response supplies the feed ID and
 * fires onReady, and event sets are routed by subscription ID to registered handlers and then
 * acknowledged. A self-rescheduling keep-alive task sends a ping every 30 seconds and closes the
 * feed when the server has been silent too long. Every failure path goes through teardown, which
 * runs its close steps and onClose at most once.
 */
package com.albenex.pss.discovery.external_agent.feed;

import com.albenex.pss.discovery.external_agent.dto.CreateFeedResponseAdto;
import com.albenex.pss.discovery.external_agent.dto.FeedEventAdto;
import com.albenex.pss.discovery.external_agent.dto.FeedEventSetAdto;
import com.albenex.pss.discovery.util.Watchdog;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import pss.com.google.gson.Gson;
import pss.org.eclipse.jetty.client.HttpClient;
import pss.org.eclipse.jetty.websocket.api.Session;
import pss.org.eclipse.jetty.websocket.api.StatusCode;
import pss.org.eclipse.jetty.websocket.api.WebSocketListener;
import pss.org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import pss.org.eclipse.jetty.websocket.client.WebSocketClient;

public class WebSocketFeed implements Feed, WebSocketListener {

    private final static Log LOG = Log.makeLog();

    /**
     * Sent by the keep-alive task on each 30 second tick.
     */
    private final static String KEEP_ALIVE_MESSAGE = "{\"keepAlive\":true}";
    private final static String HTTP_SCHEME = "http://";
    private final static String HTTPS_SCHEME = "https://";

    private final ScheduledExecutorService executor;
    private final HttpClient httpClient;
    private final WebSocketClient wsClient;
    private final Gson gson;
    private final Watchdog watchdog;

    private final Consumer<String> onReady;
    private final Consumer<FeedCloseReason> onClose;

    /**
     * Maps subscription ID to handler; a concurrent map so addSubscription can run while event
     * dispatch reads it on websocket callbacks.
     */
    private final ConcurrentHashMap<Integer, Consumer<FeedEventAdto>>  subscriptionHandlers
        = new ConcurrentHashMap<Integer, Consumer<FeedEventAdto>>();

    private String id;
    private Session session;
    private ScheduledFuture<?> keepAliveTask;
    /**
     * Starts at construction and is reset on connect and on every text message; the keep-alive
     * idle check measures from it.
     */
    private Instant lastContact = Instant.now();
    /**
     * Set only inside synchronized teardown, so a second teardown from any path returns early.
     */
    private boolean closed;

    public WebSocketFeed(
        ScheduledExecutorService executor,
        HttpClient client,
        Gson gson,
        Watchdog watchdog,
        Consumer<String> onReady,
        Consumer<FeedCloseReason> onClose) {
        this.executor = executor;
        this.httpClient = client;
        this.wsClient = new WebSocketClient(client);
        this.gson = gson;
        this.watchdog = watchdog;
        this.onReady = onReady;
        this.onClose = onClose;
    }

    @Override
    public void setup(String url) {
        final String wsUrl = buildWsUrl(url);
        try {
            wsClient.start();
            ClientUpgradeRequest upgradeRequest = new ClientUpgradeRequest();
            // Copies the HTTP client's cookies onto the upgrade request, so the websocket
            // handshake carries the same cookies as earlier HTTP calls.
            upgradeRequest.setCookies(httpClient.getCookieStore().getCookies());
            wsClient.connect(this, new URI(wsUrl), upgradeRequest);
        } catch (Exception e) {
            LOG.error(e, "Failed to establish websocket connection to server at '%s'", url);
            teardown(FeedCloseReason.INITIAL_CONNECTION_FAILED);
        }
    }

    private static String buildWsUrl(String url) {
        if (url.startsWith(HTTP_SCHEME)) {
            return "ws://" + url.substring(HTTP_SCHEME.length());
        }
        if (url.startsWith(HTTPS_SCHEME)) {
            return "wss://" + url.substring(HTTPS_SCHEME.length());
        }
        throw new IllegalArgumentException("Invalid scheme for URL '" + url + "'");
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void addSubscription(int subscriptionId, Consumer<FeedEventAdto> eventHandler) {
        subscriptionHandlers.put(subscriptionId, eventHandler);
    }

    /**
     * Steps run in order: close an open session with NORMAL and the reason name, stop the client,
     * drop all handlers, cancel the pending keep-alive without interrupting it, then notify
     * onClose. A later close or error callback arriving after this returns at the closed check.
     */
    public synchronized void teardown(FeedCloseReason reason) {
        if (closed) {
            return;
        }
        LOG.info("Tearing down feed: %s", reason);

        closed = true;
        if (session != null && session.isOpen()) {
            session.close(StatusCode.NORMAL, reason.name());
        }
        try {
            wsClient.stop();
        } catch (Exception e) {
            LOG.error(e, "Failed to stop websocket client");
        }
        subscriptionHandlers.clear();
        if (keepAliveTask != null) {
            keepAliveTask.cancel(false);
        }
        onClose.accept(reason);
    }
    
    // Websocket callbacks

    @Override
    public void onWebSocketBinary(byte[] bytes, int offset, int len) {
        LOG.warn("Received unexpected binary message over feed");
    }

    @Override
    public void onWebSocketConnect(Session session) {
        this.session = session;
        lastContact = Instant.now();

        // Schedule keep alive timer
        keepAliveTask = executor.schedule(() -> sendKeepAlive(session), 30, TimeUnit.SECONDS);
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        LOG.info("Feed websocket closed %s: '%s'", statusCode, reason);
        teardown(FeedCloseReason.CONNECTION_CLOSED);
    }

    @Override
    public void onWebSocketError(Throwable throwable) {
        LOG.error(throwable, "Error in websocket connection");
        teardown(FeedCloseReason.CONNECTION_CLOSED);
    }

    @Override
    public void onWebSocketText(String text) {
        // Updated before parsing, so any text from the server, including keep-alives, counts as
        // contact for the idle check.
        lastContact = Instant.now();

        Message message = gson.fromJson(text, Message.class);

        switch (message.type) {
        case CREATE_RESPONSE:
            handleCreateResponse(message);
            break;
        case EVENT_DATA:
            handleEventData(message);
            break;
        case SESSION_EXPIRED:
            handleSessionExpired();
            break;
        case KEEP_ALIVE:
            handleKeepAlive();
            break;
        }
    }

    // Server messages

    private void handleCreateResponse(Message message) {
        // The ID is stored before onReady runs, so getId already returns it inside that callback.
        id = message.response.feedId;
        onReady.accept(id);

        LOG.info("Feed ID '%s' ready", id);
    }

    private void handleEventData(Message message) {
        if (message.eventData == null) {
            LOG.warn("Malformed message from server is missing 'eventData' field: '%s'", gson.toJson(message));
            teardown(FeedCloseReason.BAD_EVENT_DATA);
            return;
        }

        // Entries whose key has no registered handler are skipped. Example: data {3: e1, 7: e2}
        // with only subscription 3 registered calls handler 3 with e1 and drops e2; the ack is
        // then sent for the set's own ID.
        if (message.eventData.data != null) {
            for (Map.Entry<Integer, FeedEventAdto> entry : message.eventData.data.entrySet()) {
                Consumer<FeedEventAdto> handler = subscriptionHandlers.get(entry.getKey());
                if (handler != null) {
                    handler.accept(entry.getValue());
                }
            }
        }

        // The ack is sent after all handlers return, and also when the set carries no data map.
        sendAckForEvent(message.eventData.id);
    }

    private void handleKeepAlive() {
        LOG.trace("Received keep alive from server");
    }

    private void handleSessionExpired() {
        teardown(FeedCloseReason.SESSION_EXPIRED);
    }

    /**
     * Each run checks idleness, sends a ping and reschedules itself 30 seconds later, storing the
     * new future so teardown cancels the latest one.
     */
    private void sendKeepAlive(Session session) {

        if (watchdog != null) {
            LOG.trace("Kicking watchdog");
            watchdog.kickPeriodically("agent-feed-ws-keepalive", 30);
        }

        // With 30 second ticks and last contact at t=0, the tick at t=30 sees 30 seconds and
        // pings, while the tick at t=60 sees 60, which is over 45, so the feed closes and the
        // chain stops.
        if (lastContact.until(Instant.now(), ChronoUnit.SECONDS) > 45) {
            LOG.error("Last contact from server was at %s - closing feed", lastContact);
            teardown(FeedCloseReason.CONNECTION_IDLE);
            return;
        }

        // A failed send is only logged; the next tick is still scheduled and the idle check
        // decides later whether to close.
        try {
            session.getRemote().sendString(KEEP_ALIVE_MESSAGE);
        } catch (IOException e) {
            LOG.error(e, "Failed to send keep alive");
        }

        keepAliveTask = executor.schedule(() -> sendKeepAlive(session), 30, TimeUnit.SECONDS);
    }

    private void sendAckForEvent(int eventId) {
        // Acks are skipped when no session has connected yet or it is already closed.
        if (session == null || !session.isOpen()) {
            return;
        }
        LOG.trace("Sending ack for event %s", eventId);
        try {
            EventAck ack = new EventAck(eventId);
            // Gson serializes the ack from its field name, producing an object with a single
            // eventId member.
            session.getRemote().sendString(gson.toJson(ack));
        } catch (IOException e) {
            LOG.error(e, "Failed to send ack message for event %s", eventId);
        }
    }

    private static enum MessageType {
        CREATE_RESPONSE,
        EVENT_DATA,
        SESSION_EXPIRED,
        KEEP_ALIVE
    }

    /**
     * Envelope for every server message; only the field matching type is expected to be filled,
     * e.g. response for CREATE_RESPONSE and eventData for EVENT_DATA.
     */
    private static class Message {
        public MessageType type;
        public CreateFeedResponseAdto response;
        public FeedEventSetAdto eventData;

        protected Message() {
        }

        public Message(MessageType type) {
            this.type = type;
        }
    }

    private static class EventAck {
        int eventId;
        EventAck(int eventId) {
            this.eventId = eventId;
        }
    }
}
