package com.mivorio.dev236075.app222733;

/**
 * Base of the dashboard screens.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
