// Stand-in for the ad-consent SDK (not served by any registry): callbacks of a consent form,
// under the short names the app's code calls.
package com.google.ads.consent;

public abstract class ConsentFormListener {

    /** The form loaded. */
    public void a() {
    }

    /** The form closed with the user's choice. */
    public void a(ConsentStatus consentStatus) {
    }

    /** The form failed to load or show. */
    public void b() {
    }
}
