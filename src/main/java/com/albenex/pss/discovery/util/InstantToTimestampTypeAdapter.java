/*
 * A Gson adapter that stores an Instant as a single epoch-millisecond number.
 */
package com.albenex.pss.discovery.util;

import pss.com.google.gson.JsonDeserializationContext;
import pss.com.google.gson.JsonDeserializer;
import pss.com.google.gson.JsonElement;
import pss.com.google.gson.JsonParseException;
import pss.com.google.gson.JsonPrimitive;
import pss.com.google.gson.JsonSerializationContext;
import pss.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.Instant;

/**
 * Instants as epoch milliseconds in JSON.
 */
public class InstantToTimestampTypeAdapter implements JsonSerializer<Instant>, JsonDeserializer<Instant>
{
    @Override
    public JsonElement serialize(Instant instant, Type type, JsonSerializationContext context)
    {
        // Sub-millisecond precision is dropped. For example, an instant 1.5 ms after the epoch is
        // written as 1.
        return new JsonPrimitive(instant.toEpochMilli());
    }

    @Override
    public Instant deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
    {
        try {
            // Numbers and numeric strings both parse. Anything else becomes a JsonParseException
            // that names the element.
            return Instant.ofEpochMilli(json.getAsLong());
        }
        catch (RuntimeException e) {
            throw new JsonParseException("Expected a timestamp in ms: " + json, e);
        }
    }
}
