// Stand-in for the ad-consent SDK (not served by any registry): callbacks of a consent form.
package com.google.ads.consent;

/**
 * These callbacks lack the SDK's extra arguments.
 */
public abstract class ConsentFormListener {

    /** The form loaded. */
    public void onConsentFormLoaded() {
    }

    /** The form closed with the user's choice. */
    public void onConsentFormClosed(ConsentStatus consentStatus) {
    }

    /** The form failed to load or show. */
    public void onConsentFormError() {
    }
}
