/*
 * Sets up a preference fragment whose onCreatePreferences adds no preferences.
 */
package com.mivorio.dev236075.app222733;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
