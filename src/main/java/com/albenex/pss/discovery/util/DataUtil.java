package com.albenex.pss.discovery.util;

public class DataUtil
{
    /** Throws if value is none of the allowed values. */
    public static void assertValue(int value, int... allowed)
    {
        // With no allowed values given, every value throws.
        for (int a : allowed) {
            if (a == value) return;
        }
        throw new IllegalArgumentException("Unexpected value " + value);
    }
}
