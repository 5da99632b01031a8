// Stand-in for the ad-consent SDK (not served by any registry): a plain consent form in a dialog,
// with no remote calls.
package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;

public class ConsentForm {

    public enum LoadState {
        NOT_READY, LOADING, LOADED
    }

    public LoadState loadState = LoadState.NOT_READY;
    public Context context;
    public ConsentFormListener listener;
    public Dialog dialog;

    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Builds the form's dialog, then tells the listener that it loaded. */
    public void load() {
        loadState = LoadState.LOADING;
        dialog = new Dialog(context);
        loadState = LoadState.LOADED;
        listener.a();
    }
}
