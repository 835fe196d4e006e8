package com.albenex.pss.discovery;

import java.nio.charset.StandardCharsets;

/** Builds a discovery reply, {@code did,key=value,key=value}: the form {@link DiscoveryResponse} parses. */
public class DiscoveryResponseBuilder {

    private final StringBuilder response;

    /** @param did the did, or a whole reply to append to */
    public DiscoveryResponseBuilder(String did) {
        response = new StringBuilder(did);
    }

    /** Appends {@code ,key=value}; a null value is left out. */
    public DiscoveryResponseBuilder append(String key, String value) {
        if (value != null) {
            // Nothing is escaped, so values must not contain ',' or '='. For example, "D" with id
            // 5 and a null hw gives "D,id=5".
            response.append(',').append(key).append('=').append(value);
        }
        return this;
    }

    public DiscoveryResponseBuilder append(String key, int value) {
        return append(key, Integer.toString(value));
    }

    public byte[] getBytes() {
        // Encoded as UTF-8.
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return response.toString();
    }
}
