/*
 * Lists the Wi-Fi security modes, with VALID holding the configurable subset, which excludes
 * unknown and unsupported, and a lenient Gson deserializer.
 */
package com.albenex.pss.discovery.ssh.json;

import java.lang.reflect.Type;

import pss.com.google.gson.JsonDeserializationContext;
import pss.com.google.gson.JsonDeserializer;
import pss.com.google.gson.JsonElement;
import pss.com.google.gson.JsonParseException;

public enum WifiSecurity {
    unknown,
    unsupported,
    wpa2_psk,
    wpa_psk,
    wep,
    open,
    wpa2_peap_mschapv2,
    ;

    /** configurable security modes */
    public static WifiSecurity[] VALID = {
        wpa2_psk,
        wpa_psk,
        wep,
        open,
        wpa2_peap_mschapv2,
    };

    @Override
    public String toString() {
        // Shows underscores as hyphens, e.g. wpa2_psk shows as "wpa2-psk".
        return name().replace('_', '-');
    }

    public static class Adapter implements JsonDeserializer<WifiSecurity> {
        @Override
        public WifiSecurity deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            try {
                // valueOf matches exact constant names, so "wpa2-psk" in hyphenated form, or any
                // other unmatched string, yields unknown.
                return WifiSecurity.valueOf(json.getAsString());
            } catch (IllegalArgumentException e) {
                return WifiSecurity.unknown;
            }
        }
    }
}
