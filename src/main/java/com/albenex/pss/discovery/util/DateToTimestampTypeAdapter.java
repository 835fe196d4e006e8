/*
 * A Gson adapter that writes any date as its epoch-millisecond number and reads such a number back
 * into the date class that was asked for.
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
import java.sql.Timestamp;
import java.util.Date;

/**
 * Dates (java.util.Date, java.sql.Date, java.sql.Timestamp) as epoch milliseconds in JSON.
 */
public class DateToTimestampTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date>
{
    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext context)
    {
        return new JsonPrimitive(date.getTime());
    }

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
    {
        long ms;
        try {
            // getAsLong fails on objects, arrays and non-numeric strings. The failure is rethrown
            // as a JsonParseException naming the bad element.
            ms = json.getAsLong();
        }
        catch (RuntimeException e) {
            throw new JsonParseException("Expected a timestamp in ms: " + json, e);
        }
        // The requested type picks the class. For example, a Timestamp field gets a Timestamp,
        // while any other type, such as Date itself, gets a plain Date.
        if (type == Timestamp.class) return new Timestamp(ms);
        if (type == java.sql.Date.class) return new java.sql.Date(ms);
        return new Date(ms);
    }
}
