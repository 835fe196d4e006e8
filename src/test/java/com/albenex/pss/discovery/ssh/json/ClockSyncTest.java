/*
 * Checks ClockSync's JSON round trip: the client adapter writes a request carrying t0, the server
 * adapters from Message.registerTypeAdapters answer with that t0 and their own t1 and t2, and the
 * client adapter turns the answer into an offset and a round-trip time.
 */
package com.albenex.pss.discovery.ssh.json;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import pss.com.google.gson.Gson;
import pss.com.google.gson.GsonBuilder;
import pss.com.google.gson.JsonObject;

class ClockSyncTest {

    /** The agent client's Gson (ExternalAgentPollingClient.createGson) as far as ClockSync goes. */
    private final Gson client = new GsonBuilder().registerTypeAdapter(ClockSync.class, new ClockSync.ClientAdapter()).create();

    @Test
    void exchangeWithServerOnTheSameClock() {
        GsonBuilder builder = new GsonBuilder();
        Message.registerTypeAdapters(builder);
        Gson server = builder.create();

        String request = client.toJson(new ClockSync());
        // Client and server share this JVM's clock, so the offset must be near zero and the round
        // trip short.
        String answer = server.toJson(server.fromJson(request, ClockSync.class));
        JsonObject a = server.fromJson(answer, JsonObject.class);
        assertEquals(server.fromJson(request, JsonObject.class).get("t0"), a.get("t0"));
        assertTrue(a.get("t2").getAsLong() >= a.get("t1").getAsLong());

        ClockSync sync = client.fromJson(answer, ClockSync.class);
        assertTrue(Math.abs(sync.getOffset()) < 1000, "offset " + sync.getOffset());
        assertTrue(sync.getRoundTripTime() >= 0 && sync.getRoundTripTime() < 1000);
    }

    @Test
    void serverAheadGivesPositiveOffset() throws Exception {
        // Takes the t0 the client really stamped, so the made-up answer below refers to a real
        // send time.
        long t0 = client.fromJson(client.toJson(new ClockSync()), JsonObject.class).get("t0").getAsLong();
        // With t1 = t0+5000 and t2 = t0+5010, reading the answer at t0+25 gives rtt = 25−10 = 15
        // and offset = (5000+(5010−25))/2 = 4992.5 = 5000−15/2; the 20 ms sleep keeps rtt at 10 or
        // more.
        Thread.sleep(20);
        // the server got it at its t0 + 5 s and held it 10 ms
        ClockSync sync = client.fromJson(
                "{\"t0\":" + t0 + ",\"t1\":" + (t0 + 5000) + ",\"t2\":" + (t0 + 5010) + ",\"t3\":0}", ClockSync.class);
        assertTrue(sync.getRoundTripTime() >= 10 && sync.getRoundTripTime() < 1000, "rtt " + sync.getRoundTripTime());
        assertEquals(5000 - sync.getRoundTripTime() / 2.0, sync.getOffset(), 1);
    }
}
