/*
 * Compares values that may be null; a null a equals only a null b.
 */
package com.mivorio.dev453956.app932755;

/**
 * Null-safe comparison helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True when both are null, or a equals b.
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
