package com.ixlerel.dev500880.app1287455;

import static android.graphics.Color.TRANSPARENT;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.graphics.drawable.ColorDrawable;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

final class ConsentFormHandler extends ConsentFormListener {

        final AndromoApplication application;

        ConsentFormHandler(AndromoApplication application) {
            this.application = application;
        }

        @Override
        public final void onConsentFormClosed(ConsentStatus consentStatus) {
            // Only PERSONALIZED turns the flag on; every other status clears it.
            this.application.personalizedAds = consentStatus.equals(
                    ConsentStatus.PERSONALIZED);
            AndromoApplication.applyConsent(this.application.personalizedAds);
        }

        @Override
        public final void onConsentFormError() {
            this.application.personalizedAds = false;
        }

        @Override
        public final void onConsentFormLoaded() {
            ConsentForm cf = this.application.consentForm;

            // The dialog is shown only when the form is loaded and the user is not tagged as under age.
            // Otherwise the listener's onConsentFormError() runs, as after a failed show.
            if (cf.loadState != ConsentForm.LoadState.LOADED
                    || ConsentInformation.getInstance(cf.context).isTaggedForUnderAgeOfConsent()) {
                cf.listener.onConsentFormError();
                return;
            }
            // Window layout and background are set before show(), so the dialog opens full screen
            // over a transparent backdrop.
            cf.dialog.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
            cf.dialog.getWindow().
                    setBackgroundDrawable(new ColorDrawable(TRANSPARENT));
            cf.dialog.setOnShowListener(new ConsentForm$3(cf));
            cf.dialog.show();
            // If show() left nothing on screen, fall back to the listener's onConsentFormError() as well.
            if (!cf.dialog.isShowing()) {
                cf.listener.onConsentFormError();
            }
        }
}
