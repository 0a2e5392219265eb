/*
 * Pairs a display name with a platform Location; both are set once in the constructor and never
 * change.
 */
package places;

import android.location.Location;

/**
 * A place found by name, with its position.
 */
public class PlaceItem {
    public final Location location;
    private final String name;

    public PlaceItem(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    public String name() {
        return name;
    }
}
