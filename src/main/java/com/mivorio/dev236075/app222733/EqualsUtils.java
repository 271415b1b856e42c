package com.mivorio.dev236075.app222733;

/**
 * Null-safe equality for field-by-field comparisons.
 */
public final class EqualsUtils {
    private EqualsUtils() {
    }

    /**
     * True when both are null, or both are non-null and a.equals(b).
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
