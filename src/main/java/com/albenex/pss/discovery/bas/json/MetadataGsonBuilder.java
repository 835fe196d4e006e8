package com.albenex.pss.discovery.bas.json;

import com.albenex.pss.discovery.util.InstantToTimestampTypeAdapter;
import pss.com.google.gson.Gson;
import pss.com.google.gson.GsonBuilder;

import java.time.Instant;

public class MetadataGsonBuilder {

    /** The Gson of the configuration, settings and RTA files (Instants as epoch ms, as on the wire). */
    public static Gson createSimpleGson() {
        // Only Instant gets a custom adapter; every other type uses Gson's defaults.
        return new GsonBuilder()
            .registerTypeAdapter(Instant.class, new InstantToTimestampTypeAdapter())
            .create();
    }
}
