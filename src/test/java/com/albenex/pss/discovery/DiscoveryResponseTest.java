/*
 * Checks discovery reply strings both ways. A reply built field by field parses back into its
 * fields. A PSS device read from JSON rewrites a reply with its own forwarded ports, and the
 * result feeds the Device view.
 */
package com.albenex.pss.discovery;

import static org.junit.jupiter.api.Assertions.*;

import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.device.PssDevice;
import com.albenex.pss.discovery.device.PssDeviceMode;

import org.junit.jupiter.api.Test;

import pss.com.google.gson.GsonBuilder;

class DiscoveryResponseTest {

    @Test
    void builtReplyParsesBack() {
        // The did leads without a key, each field follows as key=value after a comma, and a null
        // value is left out, as the expected string shows.
        String reply = new DiscoveryResponseBuilder("00:11:22:33:44:55")
                .append("id", "CAM7").append("imgUuid", null).append("httpPort", 8080).toString();
        assertEquals("00:11:22:33:44:55,id=CAM7,httpPort=8080", reply);

        DiscoveryResponse parsed = DiscoveryResponse.parse(reply, "test");
        assertEquals("00:11:22:33:44:55", parsed.did);
        assertEquals("CAM7", parsed.shortId);
        assertEquals(8080, parsed.httpPort);
        // A reply whose leading did is empty parses to null.
        assertNull(DiscoveryResponse.parse(",id=CAM7", "test"), "a reply without did");
    }

    @Test
    void deviceReplyCarriesTheForwardedPorts() {
        PssDevice pss = new GsonBuilder().registerTypeAdapter(PssDevice.class, new PssDevice.Adapter()).create().fromJson(
                "{\"device\":\"usb0\",\"type\":\"pss\",\"mac\":\"00:11:22:33:44:55\",\"sshPort\":2222,\"httpPort\":8081}",
                PssDevice.class);
        // The reply's devagent=y field is expected to put the device in dev_agent mode.
        pss.updateDiscoveryResponse("00:11:22:33:44:55,id=CAM7,hw=e082,httpPort=80,devagent=y");
        assertEquals(PssDeviceMode.dev_agent, pss.getMode());

        DiscoveryResponse parsed = DiscoveryResponse.parse(pss.getDiscoveryResponse(), "test");
        // The reply said httpPort=80, but the 8081 from the device JSON replaces it, and sshPort
        // comes from the JSON alone.
        assertEquals(8081, parsed.httpPort, "the dock's forwarded port wins");
        assertEquals(2222, parsed.sshPort);

        // The Device built from the PSS device takes its short id and hardware revision from the
        // updated reply.
        Device device = new Device(pss);
        assertEquals("CAM7", device.getShortId());
        assertEquals("e082", device.getHardwareRevision());
        assertFalse(device.hasDeviceManager());
    }
}
