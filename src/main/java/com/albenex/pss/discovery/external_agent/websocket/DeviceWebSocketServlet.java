package com.albenex.pss.discovery.external_agent.websocket;

import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;

import pss.javax.servlet.http.HttpServletRequest;
import pss.javax.servlet.http.HttpServletResponse;
import pss.org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import pss.org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * /devices/websocket: a device connects as {@code /devices/websocket?type=eh05&did=DID&path=PATH}. path names
 * where it is docked (DeviceManager keeps one device per path); did may be left out while the device does not know it.
 * Web-socket devices are eh05 cameras: pss and hipss devices come through PUT /update.
 */
public class DeviceWebSocketServlet extends WebSocketServlet {

    private static final Log LOG = Log.makeLog();

    private final transient DeviceManager deviceManager;
    private final transient ScheduledExecutorService executor;

    public DeviceWebSocketServlet(DeviceManager deviceManager, ScheduledExecutorService executor) {
        this.deviceManager = deviceManager;
        this.executor = executor;
    }

    @Override
    public void configure(WebSocketServletFactory factory) {
        // Returning null from the creator refuses the upgrade; the error sent says why.
        factory.setCreator((upgradeRequest, upgradeResponse) -> {
            HttpServletRequest request = upgradeRequest.getHttpServletRequest();
            String path = request.getParameter("path");
            // Only eh05 devices may connect here, and a path is required because the manager keeps
            // devices by path.
            if (!Device.DeviceType.eh05.name().equals(request.getParameter("type")) || StringUtil.isEmpty(path)) {
                try {
                    upgradeResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "expected ?type=eh05&did=DID&path=PATH");
                } catch (IOException e) {
                    // The upgrade is still refused when the error cannot be sent.
                    LOG.warn(e, "Failed to refuse device %s", request.getQueryString());
                }
                return null;
            }
            // did is null here when the device left it out of the query.
            Device device = new Device(Device.DeviceType.eh05, request.getParameter("did"), path, true);
            return new DeviceWebSocket(deviceManager, executor, device);
        });
    }
}
