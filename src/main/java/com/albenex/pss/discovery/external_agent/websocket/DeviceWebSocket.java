/*
 * Connects one Jetty web-socket session to the device layer. Jetty calls onWebSocketConnect first.
 * It stores the session and registers with DeviceManager a WebSocketDeviceController that is given
 * this socket and the executor. Text frames are parsed with Gson, and binary frames are passed on
 * unchanged, each to every listener in the order they were added. suspend and resume pause and
 * restart frame reading through Jetty's SuspendToken. onWebSocketClose unregisters the device only
 * if it is still this connection's registration.
 */
package com.albenex.pss.discovery.external_agent.websocket;

import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.device.WebSocketDeviceController;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import pss.com.google.gson.Gson;
import pss.org.eclipse.jetty.websocket.api.Session;
import pss.org.eclipse.jetty.websocket.api.SuspendToken;
import pss.org.eclipse.jetty.websocket.api.WebSocketListener;

/**
 * The web socket of one device: on connect it becomes a Device with a WebSocketDeviceController in DeviceManager,
 * on close it is removed. Text frames are DeviceResponses, binary frames upload data.
 */
public class DeviceWebSocket implements WebSocketListener {

    private static final Log LOG = Log.makeLog();
    private static final Gson gson = new Gson();

    private final DeviceManager deviceManager;
    private final ScheduledExecutorService executor;
    private final Device device;
    /**
     * Copy-on-write, so a listener added while a frame is being dispatched does not disturb the
     * loop that is running over the list.
     */
    private final List<DeviceWebSocketListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds the token of the current suspension. resume takes it out with getAndSet, so a token is
     * resumed at most once even if resume is called twice.
     */
    private final AtomicReference<SuspendToken> suspendToken = new AtomicReference<>();
    /**
     * Volatile because onWebSocketConnect writes it while sendCommand reads it on other threads.
     * It stays null until connect.
     */
    private volatile Session session;
    /**
     * Made anew for each connection, so the identity check in onWebSocketClose can tell this
     * connection's registration from a later one.
     */
    private WebSocketDeviceController controller;

    public DeviceWebSocket(DeviceManager deviceManager, ScheduledExecutorService executor, Device device) {
        this.deviceManager = deviceManager;
        this.executor = executor;
        this.device = device;
    }

    public void addListener(DeviceWebSocketListener listener) {
        listeners.add(listener);
    }

    /**
     * Synchronized so that commands sent from several threads go out one at a time. It fails with
     * IOException before connect and after the session has closed.
     */
    public synchronized void sendCommand(DeviceCommand command) throws IOException {
        Session s = session;
        if (s == null || !s.isOpen()) {
            throw new IOException("device " + device.getDid() + " is not connected");
        }
        s.getRemote().sendString(gson.toJson(command));
    }

    /** Stops reading frames from the device until {@link #resume()}. */
    public void suspend() {
        suspendToken.set(session.suspend());
    }

    public void resume() {
        SuspendToken token = suspendToken.getAndSet(null);
        if (token != null) {
            token.resume();
        }
    }

    @Override
    public void onWebSocketConnect(Session session) {
        this.session = session;
        LOG.info("Device %s (%s) connected at %s", device.getDid(), device.getType(), device.getPath());
        controller = new WebSocketDeviceController(device, this, executor);
        deviceManager.addDevice(controller);
    }

    @Override
    public void onWebSocketText(String message) {
        // A malformed frame makes Gson throw here, before any listener is called.
        DeviceResponse response = gson.fromJson(message, DeviceResponse.class);
        for (DeviceWebSocketListener listener : listeners) {
            listener.onDeviceResponse(response);
        }
    }

    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int len) {
        for (DeviceWebSocketListener listener : listeners) {
            listener.onBinary(payload, offset, len);
        }
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        LOG.info("Device %s at %s closed: %s %s", device.getDid(), device.getPath(), statusCode, reason);
        // another connection may have taken this path since
        if (controller != null && deviceManager.getDeviceByPath(device.getPath()) == controller) {
            deviceManager.removeDevice(device.getPath());
        }
    }

    @Override
    public void onWebSocketError(Throwable cause) {
        LOG.warn(cause, "Device %s web socket error", device.getDid());
    }
}
