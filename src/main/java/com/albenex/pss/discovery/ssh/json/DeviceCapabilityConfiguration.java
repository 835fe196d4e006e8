/*
 * Holds a capability configuration as a raw Gson tree, so configurations received and sent go
 * through Gson unchanged with no field model to keep in step.
 */
package com.albenex.pss.discovery.ssh.json;

import java.lang.reflect.Type;

import pss.com.google.gson.JsonDeserializationContext;
import pss.com.google.gson.JsonDeserializer;
import pss.com.google.gson.JsonElement;
import pss.com.google.gson.JsonParseException;
import pss.com.google.gson.JsonSerializationContext;
import pss.com.google.gson.JsonSerializer;

/** The configuration of a device capability (capsConfiguration, capsConfigure): the device's JSON, kept as it came (nothing here reads into it). */
public class DeviceCapabilityConfiguration {
    private final JsonElement json;

    /**
     * Private, so instances come only from the Adapter.
     */
    private DeviceCapabilityConfiguration(JsonElement json) {
        this.json = json;
    }

    public static class Adapter implements JsonDeserializer<DeviceCapabilityConfiguration>, JsonSerializer<DeviceCapabilityConfiguration> {
        @Override
        public DeviceCapabilityConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Accepts any element, whatever its shape.
            return new DeviceCapabilityConfiguration(json);
        }

        @Override
        public JsonElement serialize(DeviceCapabilityConfiguration src, Type typeOfSrc, JsonSerializationContext context) {
            // Returns the stored tree itself, so output matches the input exactly.
            return src.json;
        }
    }
}
