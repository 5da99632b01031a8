// Stand-in for the ad network the app's AdHelper wraps: there is no ad network here, so the
// content-ad layout stays empty.
package com.ixlerel.dev500880.app1287455;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void reset() {
    }
}
