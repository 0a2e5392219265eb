/*
 * Lists stored tracks in a TracksListFragment inside the drawer layout. The tracks are reloaded
 * from TrackRepository on every resume, and the current filter text is then applied again.
 * Filtering overwrites TrackRepository.tracks, so selection by id and context-menu positions both
 * refer to the filtered list. Following a track resets trip and navigation state, loads the
 * track's points into Track (reversed if asked), and brings NavigatorActivity forward in mode 2,
 * where Track.track becomes the route and its last point the destination.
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
import com.lanrivel.gpscompassnavigator.ui.navigator.Track;
import com.lanrivel.gpscompassnavigator.ui.navigator.TripStats;

import app.navigation.NavigationCalculator;
import storage.TrackRepository;

/**
 * The saved tracks (drawer item nav_tracks): filter them by name, tap one to follow it,
 * long-press to follow it reversed or delete it.
 */
public class TracksActivity extends DrawerScreenActivity implements TracksListFragment.TrackCallbacks {
    private static final int MENU_REVERSE = 1, MENU_DELETE = 2;

    private TracksListFragment fragment;
    private EditText filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDrawerContentView(R.layout.activity_drawer);
        filter = showFilter();
        fragment = new TracksListFragment();
        getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    /** Tracks are saved on other screens: the list shows what is stored each time it comes to the front. */
    @Override
    protected void onResume() {
        super.onResume();
        TrackRepository.load(this);
        // Filtering right after the load keeps the list matching the text still in the field, for
        // example after returning from another screen.
        onFilter(filter.getText());
    }

    @Override
    protected int getCurrentNavigationItemId() {
        return R.id.nav_tracks;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onFilter(CharSequence text) {
        // The filtered result is written back to the shared list that follow and the context menu
        // read.
        TrackRepository.tracks = fragment.getAdapter().filterTracks(text);
        fragment.refresh();
    }

    @Override
    public void onTrackSelected(String id) {
        follow(id, false);
    }

    /** A new trip along the track: the reset comes first, as it clears Track.track. */
    private void follow(String id, boolean reverse) {
        for (TrackRepository.TrackEntry track : TrackRepository.tracks) {
            if (track.id.equals(id)) {
                TripStats.reset();
                NavigationCalculator.reset();
                // With reverse set, the original first point ends up last, and the navigator's
                // destination() takes that last point as the target.
                Track.setNewTrack(track.points, reverse);
                Intent intent = new Intent(this, NavigatorActivity.class);
                // REORDER_TO_FRONT brings an existing navigator forward, where onNewIntent applies
                // the mode. Only the mode is sent, because the reset has already run here; with
                // autoRecord on, the mode extra also switches recording on.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("mode", 2);
                startActivity(intent);
                return;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The order values 0 and 1 put Reverse above Delete.
        menu.add(0, MENU_REVERSE, 0, R.string.reverse);
        menu.add(0, MENU_DELETE, 1, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position indexes the filtered TrackRepository.tracks. Any item other than Reverse is
        // treated as Delete.
        TrackRepository.TrackEntry track = TrackRepository.tracks.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        if (item.getItemId() == MENU_REVERSE) {
            follow(track.id, true);
        } else {
            TrackRepository.delete(this, track.id);
            // Filtering again rebuilds the list without the deleted track.
            onFilter(filter.getText());
        }
        return true;
    }
}
