/*
 * The adapter's Filter looks up the typed name on the filtering worker thread. It turns each
 * Address into a PlaceItem with a Location built from the address's coordinates, and hands the
 * list to publishResults on the UI thread, which replaces places and notifies the view. getView
 * and convertResultToString both use each item's name, which suits an auto-complete dropdown. With
 * geocoding off the suggestions are emptied; after a lookup error the old ones are kept.
 */
package places;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import app.compass.SettingsPrefs;

/**
 * Suggests places whose name matches the typed text, looked up through the Geocoder while
 * SettingsPrefs.geocoding is on.
 */
public class PlaceAdapter extends BaseAdapter implements Filterable {
    /**
     * At most this many addresses are requested per lookup.
     */
    private static final int MAX_RESULTS = 10;

    private final Context context;
    private final Geocoder geocoder;
    private List<PlaceItem> places = new ArrayList<>();

    public PlaceAdapter(Context context) {
        this.context = context;
        this.geocoder = new Geocoder(context);
    }

    /** From API 33 on, through the listener form that replaces the blocking one. */
    private List<Address> findAddresses(String name) throws IOException {
        // Below API 33 the blocking call is used directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return geocoder.getFromLocationName(name, MAX_RESULTS);
        }
        // The future turns the callback into a blocking result. Blocking here stays off the UI
        // thread, because performFiltering runs on a worker thread.
        CompletableFuture<List<Address>> found = new CompletableFuture<>();
        geocoder.getFromLocationName(name, MAX_RESULTS, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                found.complete(addresses);
            }

            @Override
            public void onError(String errorMessage) {
                // An error becomes an IOException, so both API paths fail the same way for the
                // caller.
                found.completeExceptionally(new IOException(errorMessage));
            }
        });
        try {
            // get waits with no timeout until one of the two callbacks completes the future.
            return found.get();
        } catch (InterruptedException | ExecutionException e) {
            // Interruption and execution failures, including the IOException from onError, are all
            // rethrown as IOException.
            throw new IOException(e);
        }
    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public PlaceItem getItem(int position) {
        return places.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused when one is given. The cast below relies on the root of the
        // simple dropdown layout being a TextView.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).name());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<PlaceItem> found = new ArrayList<>();
                // A null constraint or geocoding turned off gives an empty list, which still
                // clears the suggestions.
                if (constraint != null && SettingsPrefs.geocoding) {
                    try {
                        for (Address address : findAddresses(constraint.toString())) {
                            Location location = new Location("geocoder");
                            location.setLatitude(address.getLatitude());
                            location.setLongitude(address.getLongitude());
                            // A missing feature name becomes an empty string, so PlaceItem never
                            // receives a null name.
                            found.add(new PlaceItem(address.getFeatureName() == null ? "" : address.getFeatureName(), location));
                        }
                    } catch (IOException e) {
                        // On failure values stay null, so publishResults keeps the old places and
                        // calls notifyDataSetInvalidated.
                        return results;
                    }
                }
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results.values != null) {
                    places = (List<PlaceItem>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // When a suggestion is picked, its name is the text placed in the field.
                return ((PlaceItem) resultValue).name();
            }
        };
    }
}
