/*
 * Lists the points from LocationStore in a PointListFragment inside the drawer layout. Every edit
 * of the filter field replaces LocationStore.points with the adapter's filtered list, so taps and
 * long-press positions refer to that filtered list. Choosing a point brings NavigatorActivity
 * forward with a reset and mode 1, aimed at the point's coordinates.
 */
package com.lanrivel.gpscompassnavigator.ui.points;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.lanrivel.gpscompassnavigator.R;
import com.lanrivel.gpscompassnavigator.ui.base.DrawerScreenActivity;
import com.lanrivel.gpscompassnavigator.ui.navigator.NavigatorActivity;

import storage.LocationStore;

/**
 * The saved points (drawer item nav_records): filter them by name, tap one to navigate to it,
 * long-press to delete it.
 */
public class ListActivity extends DrawerScreenActivity implements PointListFragment.PointCallbacks {
    private static final int MENU_DELETE = 1;

    private PointListFragment fragment;
    private EditText filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDrawerContentView(R.layout.activity_drawer);
        // The points are loaded once here; unlike the tracks screen, this list is not reloaded on
        // resume.
        LocationStore.load(this);
        filter = showFilter();
        fragment = new PointListFragment();
        getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    @Override
    protected int getCurrentNavigationItemId() {
        return R.id.nav_records;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onFilter(CharSequence text) {
        // The filtered list overwrites the shared static list, so later lookups by id or position
        // see only the matching points.
        LocationStore.points = fragment.getAdapter().filterPoints(text);
        fragment.refresh();
    }

    @Override
    public void onPointSelected(String id) {
        // The lookup searches the current, possibly filtered list by id; an id that is not found
        // does nothing.
        for (LocationStore.PointEntry point : LocationStore.points) {
            if (point.id.equals(id)) {
                Intent intent = new Intent(this, NavigatorActivity.class);
                // REORDER_TO_FRONT brings an existing navigator forward, and its onNewIntent then
                // applies these extras.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("reset", true);
                intent.putExtra("mode", 1);
                intent.putExtra("destLatitude", point.latitude);
                intent.putExtra("destLongitude", point.longitude);
                startActivity(intent);
                return;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, MENU_DELETE, 0, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        // The position indexes LocationStore.points, which matches the displayed rows because
        // onFilter set both. Filtering again afterwards rebuilds the list without the deleted
        // point.
        LocationStore.delete(this, LocationStore.points.get(position).id);
        onFilter(filter.getText());
        return true;
    }
}
