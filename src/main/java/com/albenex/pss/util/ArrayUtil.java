/*
 * Linear-scan membership tests for int and long arrays, plus boxing of a long array into Object[].
 * An empty array gives false, and a null array throws NullPointerException in the for-each loop.
 */
package com.albenex.pss.util;

public class ArrayUtil {
    public static boolean contains(int[] array, int value) {
        for (int v : array) {
            if (v == value) return true;
        }
        return false;
    }

    public static boolean contains(long[] array, long value) {
        for (long v : array) {
            if (v == value) return true;
        }
        return false;
    }

    public static Object[] toObjectArray(long[] array) {
        Object[] objects = new Object[array.length];
        for (int i = 0; i < array.length; i++) {
            // Autoboxing stores each element as a Long.
            objects[i] = array[i];
        }
        return objects;
    }
}
