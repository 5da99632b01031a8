/*
 * Holds one static helper that tests two int values for equality.
 */
package com.ixlerel.dev500880.app1287455;

public final class IntUtils {

    /**
     * Private so no instances are made; the class only offers a static method.
     */
    private IntUtils() {
    }

    static boolean areEqual(int a, int b) {
        return a == b;
    }
}
