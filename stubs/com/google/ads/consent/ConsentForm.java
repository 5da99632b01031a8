// Stand-in for the ad-consent SDK (not served by any registry): a plain consent form in a dialog,
// with no remote calls.
package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;

public class ConsentForm {

    public enum LoadState {
        NOT_READY, LOADING, LOADED
    }

    /** Set to make the form fail to load, as the SDK's does when it cannot fetch its form. */
    public static boolean loadFails;

    public LoadState loadState = LoadState.NOT_READY;
    public Context context;
    public ConsentFormListener listener;
    public Dialog dialog;

    /**
     * The SDK builds forms through ConsentForm.Builder with a privacy URL; this stub has a public
     * constructor and takes no URL.
     */
    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Builds the form's dialog, then tells the listener that it loaded, or that it failed. The
     * dialog holds two buttons, personalized (android.R.id.button1)
     * and non-personalized (android.R.id.button2); each closes the form with that choice.
     */
    public void load() {
        loadState = LoadState.LOADING;
        if (loadFails) {
            loadState = LoadState.NOT_READY;
            listener.onConsentFormError();
            return;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.addView(button(android.R.id.button1, "Personalized ads", ConsentStatus.PERSONALIZED));
        layout.addView(button(android.R.id.button2, "Non-personalized ads",
                ConsentStatus.NON_PERSONALIZED));
        dialog = new Dialog(context);
        dialog.setContentView(layout);
        loadState = LoadState.LOADED;
        // The load is reported synchronously here, unlike the SDK, whose WebView form reports
        // later.
        listener.onConsentFormLoaded();
    }

    // A lambda, not an anonymous class: ConsentForm$3 is the SDK's own class.
    private Button button(int id, String text, final ConsentStatus status) {
        Button button = new Button(context);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(view -> {
            dialog.dismiss();
            listener.onConsentFormClosed(status);
        });
        return button;
    }
}
