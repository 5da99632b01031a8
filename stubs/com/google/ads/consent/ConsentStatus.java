// Stand-in for the ad-consent SDK (not served by any registry): the user's consent choice.
package com.google.ads.consent;

public enum ConsentStatus {
    NON_PERSONALIZED, PERSONALIZED, UNKNOWN
}
