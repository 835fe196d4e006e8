/*
 * Keeps a device's metadata object whole. The custom adapter takes out only the reassign flag and
 * stores every other member in a JsonObject, then writes those members back unchanged. Fields the
 * dock does not know therefore survive a read followed by a write. merge combines two such
 * objects, with the other object's values winning.
 */
package com.albenex.pss.discovery.external_agent.dto;

import java.io.IOException;
import java.util.Map;

import pss.com.google.gson.Gson;
import pss.com.google.gson.JsonElement;
import pss.com.google.gson.JsonObject;
import pss.com.google.gson.JsonPrimitive;
import pss.com.google.gson.TypeAdapter;
import pss.com.google.gson.annotations.JsonAdapter;
import pss.com.google.gson.stream.JsonReader;
import pss.com.google.gson.stream.JsonWriter;

/**
 * The server's metadata of a device (assignment, field trip): the dock only reads 'reassign';
 * the other fields are the server's and are kept as they came.
 */
@JsonAdapter(ExternalAgentDeviceMetadataAdto.Adapter.class)
public class ExternalAgentDeviceMetadataAdto {
    public Boolean reassign; // Nullable
    private final JsonObject fields = new JsonObject();

    /** Takes over the fields of 'other' (its values win); returns this. */
    public ExternalAgentDeviceMetadataAdto merge(ExternalAgentDeviceMetadataAdto other) {
        if (other != null) {
            for (Map.Entry<String, JsonElement> e : other.fields.entrySet()) {
                // Deep copies keep later changes to other from reaching this object; a key already
                // present is overwritten.
                fields.add(e.getKey(), e.getValue().deepCopy());
            }
            // A null reassign in other keeps this object's value: {a:1, reassign:true} merged with
            // {a:2, b:3} gives {a:2, b:3, reassign:true}.
            if (other.reassign != null) {
                reassign = other.reassign;
            }
        }
        return this;
    }

    public static class Adapter extends TypeAdapter<ExternalAgentDeviceMetadataAdto> {
        private static final TypeAdapter<JsonElement> JSON = new Gson().getAdapter(JsonElement.class);

        @Override
        public void write(JsonWriter out, ExternalAgentDeviceMetadataAdto value) throws IOException {
            // The adapter works on a copy, so adding reassign does not put it into fields.
            JsonObject o = value.fields.deepCopy();
            if (value.reassign != null) {
                o.add("reassign", new JsonPrimitive(value.reassign));
            }
            JSON.write(out, o);
        }

        @Override
        public ExternalAgentDeviceMetadataAdto read(JsonReader in) throws IOException {
            JsonElement e = JSON.read(in);
            // A JSON null, or any value that is not an object, reads as a null metadata object.
            if (!e.isJsonObject()) {
                return null;
            }
            var m = new ExternalAgentDeviceMetadataAdto();
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                if (f.getKey().equals("reassign")) {
                    // reassign is kept out of fields, so write emits it once.
                    m.reassign = f.getValue().isJsonNull() ? null : f.getValue().getAsBoolean();
                } else {
                    m.fields.add(f.getKey(), f.getValue());
                }
            }
            return m;
        }
    }
}
