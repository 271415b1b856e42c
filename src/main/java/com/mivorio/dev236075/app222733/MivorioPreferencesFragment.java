package com.mivorio.dev236075.app222733;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment whose only override has an empty body.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
    }
}
