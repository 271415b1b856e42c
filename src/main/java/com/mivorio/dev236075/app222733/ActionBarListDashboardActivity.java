/*
 * Combines DashboardActivity with list item clicks; subclasses supply onItemClick.
 */
package com.mivorio.dev236075.app222733;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
