/*
 * Null-tolerant equality: two nulls are equal, and a null is never equal to a non-null value.
 */
package com.albenex.pss.discovery.util;

import java.util.Objects;

public class ObjectUtil
{
    public static boolean areEqual(Object o1, Object o2)
    {
        return Objects.equals(o1, o2);
    }
}
