/*
 * Holds one device capability as a raw Gson tree, so it passes from input to output unchanged
 * without a field model.
 */
package com.albenex.pss.discovery.ssh.json;

import java.lang.reflect.Type;

import pss.com.google.gson.JsonDeserializationContext;
import pss.com.google.gson.JsonDeserializer;
import pss.com.google.gson.JsonElement;
import pss.com.google.gson.JsonParseException;
import pss.com.google.gson.JsonSerializationContext;
import pss.com.google.gson.JsonSerializer;

/** A capability of a device (the deviceCapabilities message): the device's JSON, kept as it came (nothing here reads into it). */
public class DeviceCapability {
    private final JsonElement json;

    /**
     * Private, so instances come only from the Adapter.
     */
    private DeviceCapability(JsonElement json) {
        this.json = json;
    }

    public static class Adapter implements JsonDeserializer<DeviceCapability>, JsonSerializer<DeviceCapability> {
        @Override
        public DeviceCapability deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Keeps whatever element arrived, object or primitive alike, without checking its
            // shape.
            return new DeviceCapability(json);
        }

        @Override
        public JsonElement serialize(DeviceCapability src, Type typeOfSrc, JsonSerializationContext context) {
            // Returns the stored tree itself, so serializing writes back exactly what was read.
            return src.json;
        }
    }
}
