package com.albenex.pss.discovery.ssh.json;

import java.lang.reflect.Type;

import pss.com.google.gson.JsonDeserializationContext;
import pss.com.google.gson.JsonDeserializer;
import pss.com.google.gson.JsonElement;
import pss.com.google.gson.JsonParseException;

/** The state of a device's clock sync (the clockSyncEnable message turns it on); a name not known here reads as unknown. */
public enum ClockSyncClientState {
    unknown,
    disabled,
    enabled,
    ;

    public static class Adapter implements JsonDeserializer<ClockSyncClientState> {
        @Override
        public ClockSyncClientState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            try {
                // valueOf throws on any name that is not listed; such names read as unknown, so a
                // newer device state still parses.
                return ClockSyncClientState.valueOf(json.getAsString());
            } catch (IllegalArgumentException e) {
                return ClockSyncClientState.unknown;
            }
        }
    }
}
