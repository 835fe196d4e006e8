package com.albenex.pss.discovery.ssh.json;

import java.lang.reflect.Type;

import pss.com.google.gson.JsonDeserializationContext;
import pss.com.google.gson.JsonDeserializer;
import pss.com.google.gson.JsonElement;
import pss.com.google.gson.JsonObject;
import pss.com.google.gson.JsonParseException;
import pss.com.google.gson.JsonSerializationContext;
import pss.com.google.gson.JsonSerializer;

/**
 * One clock sync exchange: the client stamps t0 when it sends, the server t1 when it receives and t2 when
 * it answers, the client t3 when the answer arrives. The client side uses ClientAdapter, the server side ServerAdapter.
 */
public class ClockSync {
    private long t0;
    private long t1;
    private long t2;
    private long t3;

    /** Client: a new ClockSync goes out stamped t0; the answer is read stamped t3. */
    public static class ClientAdapter implements JsonDeserializer<ClockSync>, JsonSerializer<ClockSync> {

        @Override
        public ClockSync deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Stamped before parsing, so t3 is as close as possible to the arrival.
            final long now = System.currentTimeMillis();

            final JsonObject o = json.getAsJsonObject();
            final ClockSync cs = new ClockSync();
            cs.t0 = o.get("t0").getAsLong();
            cs.t1 = o.get("t1").getAsLong();
            cs.t2 = o.get("t2").getAsLong();
            cs.t3 = now;//final timing (t3/t2)
            return cs;
        }

        @Override
        public JsonElement serialize(ClockSync clockSync, Type typeOfSrc, JsonSerializationContext context) {
            final JsonObject o = new JsonObject();
            // t0 is the time of serialization; the fields of the object passed in are not sent.
            o.add("t0", context.serialize(System.currentTimeMillis()));//start the clock sync
            o.add("t1", context.serialize(0L));
            o.add("t2", context.serialize(0L));
            o.add("t3", context.serialize(0L));
            return o;
        }
    }

    /** Server: a request is read stamped t1; the answer keeps t0 and t1 and goes out stamped t2. */
    public static class ServerAdapter implements JsonDeserializer<ClockSync>, JsonSerializer<ClockSync> {

        @Override
        public ClockSync deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Stamped before parsing, so t1 is as close as possible to the arrival.
            final long now = System.currentTimeMillis();

            final JsonObject o = json.getAsJsonObject();
            final ClockSync cs = new ClockSync();
            cs.t0 = o.get("t0").getAsLong();
            // t2 and t3 stay 0 until the answer is written.
            cs.t1 = now;//finalize timing t1/t0
            return cs;
        }

        @Override
        public JsonElement serialize(ClockSync clockSync, Type typeOfSrc, JsonSerializationContext context) {
            final JsonObject o = new JsonObject();
            //keep original t0 and t1, stamp t2 with the send time
            o.add("t0", context.serialize(clockSync.t0));
            o.add("t1", context.serialize(clockSync.t1));
            o.add("t2", context.serialize(System.currentTimeMillis()));
            o.add("t3", context.serialize(0L));
            return o;
        }
    }

    public long getOffset() {
        // The server clock's lead over the client: t0=100, t1=160, t2=170, t3=130 gives (60 + 40)
        // / 2 = 50 ms. This assumes both directions take equally long.
        return ((t1 - t0) + (t2 - t3)) / 2l;
    }

    /** The time on the wire: the whole exchange less the time the server held it. */
    public long getRoundTripTime() {
        // With the same numbers: (130 - 100) - (170 - 160) = 20 ms.
        return (t3 - t0) - (t2 - t1);
    }
}
