/*
 * Makes Gson enum reading tolerant for enums carrying JsonEnumUnrecognisedDefault: a name that
 * matches no constant reads as the constant the annotation names. Reading goes through Gson's own
 * enum adapter and falls back only when that adapter yields null. Writing is passed to the
 * delegate unchanged.
 */
package com.albenex.pss.discovery.util.json;

import pss.com.google.gson.Gson;
import pss.com.google.gson.JsonPrimitive;
import pss.com.google.gson.TypeAdapter;
import pss.com.google.gson.TypeAdapterFactory;
import pss.com.google.gson.reflect.TypeToken;
import pss.com.google.gson.stream.JsonReader;
import pss.com.google.gson.stream.JsonToken;
import pss.com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads an unknown name of an enum annotated with {@link JsonEnumUnrecognisedDefault} as the constant it names.
 */
public class JsonEnumAdapterFactory implements TypeAdapterFactory
{
    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
    {
        Class<?> raw = type.getRawType();
        JsonEnumUnrecognisedDefault annotation = raw.getAnnotation(JsonEnumUnrecognisedDefault.class);
        // Returning null tells Gson this factory does not handle the type, so unannotated enums
        // and non-enums keep their usual adapters.
        if (!raw.isEnum() || annotation == null) return null;
        // Resolved once per created adapter; an annotation value that names no constant makes
        // Enum.valueOf throw IllegalArgumentException here, at adapter creation.
        final T unrecognised = (T) Enum.valueOf((Class) raw, annotation.value());
        // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would
        // otherwise pick and creation does not recurse.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException
            {
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException
            {
                // JSON null stays null instead of becoming the fallback constant.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                // The token is taken as a string and rewrapped for the delegate; Gson's enum
                // adapter returns null for a name it does not know, e.g. "FOO", which is what
                // selects the fallback.
                T value = delegate.fromJsonTree(new JsonPrimitive(in.nextString()));
                return value != null ? value : unrecognised;
            }
        };
    }
}
