package com.albenex.pss.discovery.bas;

import java.lang.reflect.Type;

import pss.com.google.gson.JsonDeserializationContext;
import pss.com.google.gson.JsonDeserializer;
import pss.com.google.gson.JsonElement;
import pss.com.google.gson.JsonObject;
import pss.com.google.gson.JsonParseException;
import pss.com.google.gson.JsonSerializationContext;
import pss.com.google.gson.JsonSerializer;

public class ClockSync {
    private long t0;
    private long t1;
    private long t2;
    private long t3;

    public static class Adapter implements JsonDeserializer<ClockSync>, JsonSerializer<ClockSync> {

        @Override
        public com.albenex.pss.discovery.bas.ClockSync deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final long now = System.currentTimeMillis();

            final JsonObject o = json.getAsJsonObject();
            final ClockSync cs = new ClockSync();
            cs.t0 = o.get("t0").getAsLong();
            cs.t1 = o.get("t1").getAsLong();
            cs.t2 = o.get("t2").getAsLong();
            if (cs.t1 == 0L) {//t1 not yet set
                cs.t1 = now;//finalize timing t1/t0
            } else {//t1 already set, final timing (t3/t2)
                cs.t3 = now;
            }
            return cs;
        }

        @Override
        public JsonElement serialize(ClockSync clockSync, Type typeOfSrc, JsonSerializationContext context) {
            final JsonObject o = new JsonObject();
            final long now = System.currentTimeMillis();
            if (clockSync.t0 == 0L) {//first generation, start the clock sync
                o.add("t0", context.serialize(now));
                o.add("t1", context.serialize(0L));
                o.add("t2", context.serialize(0L));
                o.add("t3", context.serialize(0L));
            } else {
                //keep original t0 and t1, stamp t2 with the send time
                o.add("t0", context.serialize(clockSync.t0));
                o.add("t1", context.serialize(clockSync.t1));
                o.add("t2", context.serialize(now));
                o.add("t3", context.serialize(0L));
            }
            return o;
        }
    }

    public long getOffset() {
        return ((t1 - t0) + (t2 - t3)) / 2l;
    }
}
