/*
 * Lists the tracks in TrackRepository.tracks and hands clicks and context-menu requests to the
 * host activity through TrackCallbacks. It is set to a do-nothing callback until onAttach(Context)
 * replaces it with the host. Each row shows the name, then the date with the track's distance in
 * km or miles, then a description, all cut from the '|'-separated info string. The unit choice is
 * read from the "imperialSys" preference, and the adapter reads the static repository lists
 * directly, so refresh() must follow any change to them.
 */
package com.lanrivel.gpscompassnavigator.ui.points;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import storage.TrackRepository;

public class TracksListFragment extends ListFragment {

    /**
     * Stands in until attach, so a forwarded call before then does nothing.
     */
    private static final TrackCallbacks noOpCallbacks = new TrackCallbacks() {
        public void onTrackSelected(String name) {
        }
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        }
    };

    private TrackCallbacks callbacks;
    public TrackAdapter adapter;
    /**
     * Read once in onActivityCreated, default false; a later change of the setting shows only
     * after that runs again.
     */
    private boolean imperialUnits = false;

    public TracksListFragment() {
        callbacks = noOpCallbacks;
    }

    public TrackAdapter getAdapter() {
        return adapter;
    }

    /**
     * Throws IllegalStateException if the host is not a TrackCallbacks.
     */
    protected void attachCallbacks(Context context) {
        if (!(context instanceof TrackCallbacks)) {
            throw new IllegalStateException("Activity must implement callback interface.");
        }
        callbacks = (TrackCallbacks) context;
    }

    /**
     * Redraws from TrackRepository.tracks; needs the adapter made in onCreate.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imperialUnits = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getBoolean("imperialSys", false);
        registerForContextMenu(getListView());

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachCallbacks(context);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new TrackAdapter();
        setListAdapter(adapter);
        setHasOptionsMenu(true);
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        callbacks.onCreateContextMenu(menu, v, menuInfo);
    }

    public void onListItemClick(ListView l, View v, int pos, long id) {
        super.onListItemClick(l, v, pos, id);
        // pos indexes TrackRepository.tracks, the list getCount uses; the host gets the track's
        // id.
        callbacks.onTrackSelected((TrackRepository.tracks.get(pos)).id);
    }

    public interface TrackCallbacks {
        void onTrackSelected(String s);
        void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo);
    }

    public class TrackAdapter extends BaseAdapter {
        /**
         * Case-insensitive substring match on info across allTracks, in order; an empty query
         * matches all. The result is only shown once placed in tracks and refresh() runs.
         */
        public List filterTracks(CharSequence query) {
            ArrayList result = new ArrayList();

            for (int i = 0; i < TrackRepository.allTracks.size(); ++i) {
                if (
                        (TrackRepository.allTracks.get(i)).info.toUpperCase().contains(query.toString().toUpperCase())
                ) {
                    result.add(TrackRepository.allTracks.get(i));
                }
            }

            return result;
        }

        public int getCount() {
            return TrackRepository.tracks.size();
        }

        public Object getItem(int position) {
            return (TrackRepository.tracks.get(position));
        }

        public long getItemId(int position) {
            // Hash of the id string, so two ids can share a value.
            return ( TrackRepository.tracks.get(position) ).id.hashCode();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                view = LayoutInflater.from(TracksListFragment.this.getActivity()).inflate(2131492940, parent, false);
            }

            TrackRepository.TrackEntry item = (TrackRepository.TrackEntry) this.getItem(position);
            // Limit -1 keeps trailing empty fields. A missing second or third field shows as empty
            // text, so a recycled row keeps nothing of the track it showed before.
            String[] parts = item.info.split("\\|", -1);
            // Second field, or empty text when info has no '|'.
            String date = parts.length > 1 ? parts[1] : "";
            ((TextView) view.findViewById(2131296904)).setText(parts[0]);

            // A distance of exactly 1000000 shows only the date, with no distance suffix.
            if ( item.distance !=1000000 ){
                // Distance is treated as metres: 12340 → 1234 → 12.34 km, or ×0.0621371192 → 766.8
                // → 767 → 7.67 mi.
                if ( !imperialUnits ){ ((TextView) view.findViewById(2131296903)).setText(date + " [ " + String.valueOf( Math.round(item.distance / 10) / 100.0d ) + "km ]"); }
                else { ((TextView) view.findViewById(2131296903)).setText(date + " [ " + String.valueOf( Math.round(item.distance *0.0621371192) / 100.0d ) + "mi ]");
                }
            }
            else {
                ((TextView) view.findViewById(2131296903)).setText(date);
            }


            ((TextView) view.findViewById(2131296902)).setText(parts.length > 2 ? parts[2] : "");

            // The third field, or empty text, fills the last view so a recycled row shows nothing
            // of its earlier track.
            return view;
        }
    }
}
