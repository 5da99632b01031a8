package com.ixlerel.dev500880.app1287455;

public final class FlagUtils {

    //----------------------  Public ----------------------

    /**
     * Returns whether the flag with value 8 (bit 3, numbered from 0) is set.
     * @param flags the bit flags.
     * @return <code>true</code> if the flag is set.
     */
    public static boolean hasFlag8(int flags) {
        // For example, 12 (8 + 4) gives true and 7 gives false.
        return (flags & 8) != 0;
    }
}
