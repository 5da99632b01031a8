// Stand-in for the ad SDK's consent switch: it records the user's choice and does nothing else.
package com.ixlerel.dev500880.app1287455;

import android.content.Context;

public final class ConsentManager {

    /** null until a choice is applied; then whether personalized ads are allowed. */
    static Boolean personalized;

    private ConsentManager() {
    }

    static void enable() {
        personalized = Boolean.TRUE;
    }

    static void disable(Context context) {
        personalized = Boolean.FALSE;
    }
}
