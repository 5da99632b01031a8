/*
 * Static helper: 31 times seed plus Arrays.hashCode(values); a null array hashes to 0, so seed 1
 * gives 31.
 */
package com.ixlerel.dev500880.app1287455;

import java.util.Arrays;

public final class HashUtils {

    private HashUtils() {
    }

    /** Combines the seed with the hash codes of the values, in order. */
    static int hash(int seed, Object[] values) {
        return 31 * seed + Arrays.hashCode(values);
    }
}
