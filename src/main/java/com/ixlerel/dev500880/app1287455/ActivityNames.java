/*
 * Looks up an activity's manifest label resource and turns a title resource id into display text.
 */
package com.ixlerel.dev500880.app1287455;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens.
 */
public final class ActivityNames {

    private ActivityNames() {
    }

    /** The title the manifest gives the activity, or 0 when it has none. */
    static int getTitleResId(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            // labelRes is 0 when the manifest entry gives no label resource, which getTitle treats
            // as having no title.
            return info.labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    static String getTitle(Context context, int titleResId) {
        // Any id of 0 or below falls back to app_name, so getTitle(context,
        // getTitleResId(activity)) always yields a string.
        return titleResId > 0 ? context.getString(titleResId) : context.getString(R.string.app_name);
    }
}
