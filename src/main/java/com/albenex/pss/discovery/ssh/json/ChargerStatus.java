/*
 * The charger state read from device JSON. The Adapter maps any name other than the exact constant
 * names to unknown instead of failing the whole message.
 */
package com.albenex.pss.discovery.ssh.json;

import java.lang.reflect.Type;

import pss.com.google.gson.JsonDeserializationContext;
import pss.com.google.gson.JsonDeserializer;
import pss.com.google.gson.JsonElement;
import pss.com.google.gson.JsonParseException;

/** The charger state of a device's battery; a name not known here reads as unknown. */
public enum ChargerStatus {
    unknown,
    done,
    ;

    public static class Adapter implements JsonDeserializer<ChargerStatus> {
        @Override
        public ChargerStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            try {
                // valueOf needs the exact, case-sensitive constant name. For example, "Done" or
                // "charging" throws here and reads as unknown.
                return ChargerStatus.valueOf(json.getAsString());
            } catch (IllegalArgumentException e) {
                return ChargerStatus.unknown;
            }
        }
    }
}
