/*
 * Preference fragment whose onCreatePreferences adds nothing, so its preference screen stays
 * empty.
 */
package com.ixlerel.dev500880.app1287455;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        return;
    }
}
