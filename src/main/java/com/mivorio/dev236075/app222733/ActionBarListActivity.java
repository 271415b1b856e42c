package com.mivorio.dev236075.app222733;

import android.widget.AdapterView;

/**
 * Joins MivorioActivity with list item clicks; concrete subclasses must implement onItemClick.
 */
public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
