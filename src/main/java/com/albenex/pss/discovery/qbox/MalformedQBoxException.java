/*
 * Signals QBox data that cannot be parsed. Because it is an IOException, callers that handle I/O
 * failures also catch it.
 */
package com.albenex.pss.discovery.qbox;

import java.io.IOException;

public class MalformedQBoxException extends IOException {
    private static final long serialVersionUID = 1L;

    public MalformedQBoxException(String message) {
        super(message);
    }

    public MalformedQBoxException(String message, Throwable cause) {
        super(message, cause);
    }
}
