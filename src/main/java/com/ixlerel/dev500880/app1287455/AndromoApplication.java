/*
 * Application subclass that counts started activities to report foreground and background changes
 * to a static listener, and opens the ad consent form when the first activity starts. onCreate
 * registers the lifecycle callbacks, then stores the application context in a static field that
 * applyConsent reads when consent is declined. ConsentFormHandler sets personalizedAds when the
 * form closes and passes it to applyConsent.
 */
package com.ixlerel.dev500880.app1287455;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.google.ads.consent.ConsentForm;

public class AndromoApplication extends AirBopApplication {

    /**
     * Static and may be null, so each callback checks it before use.
     */
    public static ForegroundListener foregroundListener;
    private static Resources appResources;
    private static Context appContext;
    /**
     * Counts activities between onActivityStarted and onActivityStopped. When switching screens,
     * the new activity starts (2) before the old one stops (1), so the count never reaches 0 and
     * no background change is reported.
     */
    public int activityCount = 0;
    ConsentForm consentForm;
    boolean personalizedAds;
    private final String nullValue = "null";
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The consent handler passes true only for a PERSONALIZED status. Disabling passes appContext,
     * which is null until onCreate has assigned it.
     */
    static void applyConsent(boolean enable) {
        if (enable) {
            ConsentManager.enable();
        } else {
            ConsentManager.disable(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {
                activityCount++;
                // Only the 0-to-1 step reports foreground.
                if (activityCount == 1 && foregroundListener != null) { foregroundListener.onForegroundChanged(true); }
                // The form's dialog needs an Activity, so consent is asked when the first screen
                // starts; consentForm is set first, as the handler reads it once the form loads.
                if (consentForm == null) {
                    consentForm = new ConsentForm(activity, new ConsentFormHandler(AndromoApplication.this));
                    consentForm.load();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {
                activityCount--;
                // Only the 1-to-0 step reports background.
                if (activityCount == 0 && foregroundListener != null) { foregroundListener.onForegroundChanged(false); }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
        appResources = getResources();
        appContext = getApplicationContext();
        AppInitializer.initialize();
        StartupTasks.run();
    }

    public interface ForegroundListener {
        void onForegroundChanged(boolean isForeground);
    }
}
