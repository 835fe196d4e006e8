/*
 * Checks VersionNumber parsing and ordering. Missing components pad with zeros, a leading V and a
 * dash suffix are dropped, an empty string reads as dev, and a non-numeric part makes invalid_ver.
 */
package com.albenex.pss.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionNumberTest {
    private static boolean ge(String a, String b) {
        return VersionNumber.parse(a).isGreaterThanOrEqualTo(VersionNumber.parse(b));
    }

    @Test
    void parsesPaddedNumbersPrefixAndSuffix() {
        assertEquals("29.4.0", VersionNumber.parse("29.4").toString());
        assertEquals("29.4.1.7", VersionNumber.parse("V29.4.1.7-hostname").toString());
        assertEquals("dev", VersionNumber.parse("").toString());
        assertEquals("invalid_ver", VersionNumber.parse("29.x").toString());
    }

    @Test
    void ordersComponentByComponent() {
        // Components compare as numbers after zero padding, so 1.10 ranks above 1.9 and 29.4
        // equals 29.4.0.0.
        assertTrue(ge("29.4.1", "29.4"));
        assertFalse(ge("29.4", "29.4.1"));
        assertTrue(ge("1.10", "1.9"));
        assertTrue(ge("29.4", "29.4.0.0"));
        // dev ranks at least as high as 99, and 1.0 at least as high as dev, so dev compares
        // greater-or-equal both ways.
        assertTrue(ge("dev", "99") && ge("1.0", "dev"));
        // An invalid version is neither greater nor equal to a valid one, in either direction.
        assertFalse(ge("29.x", "1.0") || ge("1.0", "29.x"));
    }
}
