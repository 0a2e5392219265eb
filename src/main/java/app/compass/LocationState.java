/*
 * Keeps one shared object holding the last location, which may be null, and flags for enabled
 * state, miles versus other units and readiness. Callers reach it through getInstance and read or
 * replace each value with plain getters and setters.
 */
package app.compass;

import android.location.Location;

// Singleton holding the last known location and related state flags
public class LocationState {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final LocationState INSTANCE = new LocationState();
    private boolean ready = false;
    private boolean paused = false;
    private boolean useMiles = false;

    private boolean enabled = false;
    /**
     * Stays null until setLocation is first called, so callers of getLocation must handle null.
     */
    private android.location.Location location;

    public static LocationState getInstance() { return INSTANCE; }

    public boolean isEnabled() { return enabled; }

    public android.location.Location getLocation() { return location; }

    public boolean useMiles() { return useMiles; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void setLocation(android.location.Location location) { this.location = location; }

    public void setUseMiles(boolean useMiles) { this.useMiles = useMiles; }

    public void setReady(boolean ready) { this.ready = ready; }
}
