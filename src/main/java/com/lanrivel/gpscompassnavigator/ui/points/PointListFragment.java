/*
 * Lists the points in LocationStore.points and hands clicks and context-menu requests to the host
 * activity through PointCallbacks. Until onAttach(Context) runs, calls go to a do-nothing
 * callback; afterwards the host must implement the interface. The adapter reads the static
 * LocationStore lists directly and keeps no copy, so refresh() must run after they change.
 * filterPoints searches allPoints and returns a new list without touching what is shown.
 */
package com.lanrivel.gpscompassnavigator.ui.points;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import storage.LocationStore;

public class PointListFragment extends ListFragment {

    /**
     * Stands in until attach, so a forwarded call before then does nothing.
     */
    private static final PointCallbacks noOpCallbacks = new PointCallbacks() {
        public void onPointSelected(String name) {
        }
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        }
    };

    private PointCallbacks callbacks;
    /**
     * Created in onCreate; refresh() needs it to exist.
     */
    public PointAdapter adapter;

    public PointListFragment() {
        callbacks = noOpCallbacks;
    }

    public PointAdapter getAdapter() {
        return adapter;
    }

    /**
     * Throws IllegalStateException if the host is not a PointCallbacks.
     */
    protected void attachCallbacks(Context context) {
        if (!(context instanceof PointCallbacks)) {
            throw new IllegalStateException("Activity must implement callback interface.");
        }
        callbacks = (PointCallbacks) context;
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Long-press on a row then reaches onCreateContextMenu below, which passes it to the host.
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
        adapter = new PointAdapter();
        setListAdapter(adapter);
        setHasOptionsMenu(true);
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        callbacks.onCreateContextMenu(menu, v, menuInfo);
    }

    public void onListItemClick(ListView l, View v, int pos, long id) {
        super.onListItemClick(l, v, pos, id);
        // pos indexes LocationStore.points, the same list getCount uses; the host gets the point's
        // id.
        callbacks.onPointSelected((LocationStore.points.get(pos)).id);
    }

    public interface PointCallbacks {
        void onPointSelected(String s);
        void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo);
    }

    public class PointAdapter extends BaseAdapter {
        /**
         * Case-insensitive substring match on the whole info string, keeping allPoints order; an
         * empty query matches every point. Only LocationStore.points is shown, so the result
         * appears after it is placed there and refresh() runs.
         */
        public List filterPoints(CharSequence query) {
            ArrayList result = new ArrayList();

            for (int i = 0; i < LocationStore.allPoints.size(); ++i) {
                if (
                        (LocationStore.allPoints.get(i)).info.toUpperCase().contains(query.toString().toUpperCase())
                ) {
                    result.add(LocationStore.allPoints.get(i));
                }
            }

            return result;
        }

        public int getCount() {
            return LocationStore.points.size();
        }

        public Object getItem(int position) {
            return (LocationStore.points.get(position));
        }

        public long getItemId(int position) {
            // Hash of the id string, so two ids can share a value.
            return ( LocationStore.points.get(position) ).id.hashCode();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                view = LayoutInflater.from(PointListFragment.this.getActivity()).inflate(2131492939, parent, false);
            }

            LocationStore.PointEntry item = (LocationStore.PointEntry) this.getItem(position);
            // Limit -1 keeps trailing empty fields: "A||" gives three parts and "A" gives one.
            String[] parts = item.info.split("\\|", -1);

            // A missing second or third field shows as empty text, so a recycled row keeps nothing
            // of the point it showed before.
            try {
                ((TextView) view.findViewById(2131296735)).setText(parts[0]);
                ((TextView) view.findViewById(2131296734)).setText(parts.length > 1 ? parts[1] : "");
            } catch (Exception e) {
            }

            // check if desc info exists
            ((TextView) view.findViewById(2131296733)).setText(parts.length > 2 ? parts[2] : "");

            return view;
        }
    }
}
