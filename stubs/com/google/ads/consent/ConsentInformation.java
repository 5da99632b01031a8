// Stand-in for the ad-consent SDK (not served by any registry): what is known of the user's
// consent, kept on this device only; no remote calls.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static ConsentInformation instance;

    /**
     * Kept in memory only; the SDK saves it in shared preferences.
     */
    private boolean underAgeOfConsent;

    /** The shared instance. */
    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /** Whether the user is tagged as under the age of consent. */
    public boolean isTaggedForUnderAgeOfConsent() {
        return underAgeOfConsent;
    }

    public void setTagForUnderAgeOfConsent(boolean underAge) {
        underAgeOfConsent = underAge;
    }
}
