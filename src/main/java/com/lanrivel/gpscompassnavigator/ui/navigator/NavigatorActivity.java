/*
 * Each location fix runs through onLocationUpdated. The method sets the declination, extends the
 * recorded Path while recording, refreshes TripStats, lets NavigationCalculator update guidance
 * toward the destination of the current mode, and then redraws the sun, moon, text fields and
 * compass. Orientation readings arrive separately through onOrientationChanged and change only the
 * heading and the compass. The mode, the recording flag and the point target are static shared
 * state, set from intent extras in applyIntent. That is how the point and track lists steer this
 * screen. EventBus delivers ConfirmEvent, which saves the path as a track, and ArrivedEvent.
 */
package com.lanrivel.gpscompassnavigator.ui.navigator;

import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrivel.gpscompassnavigator.R;
import com.lanrivel.gpscompassnavigator.ui.HelpActivity;
import com.lanrivel.gpscompassnavigator.ui.Map;
import com.lanrivel.gpscompassnavigator.ui.base.DrawerScreenActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.shredzone.commons.suncalc.MoonPosition;
import org.shredzone.commons.suncalc.SunPosition;
import org.shredzone.commons.suncalc.SunTimes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.compass.SettingsPrefs;
import app.event.ArrivedEvent;
import app.event.ConfirmEvent;
import app.navigation.NavigationCalculator;
import app.navigation.NavigationFlags;
import app.navigation.VoiceAlerts;
import geo.GeoUtils;
import geo.utm.UtmPosition;
import gov.nasa.worldwind.avlist.AVKey;
import storage.TrackRepository;

/**
 * The main screen: the compass, the way to a point (mode 1) or along a track (mode 2), and the
 * trip figures of each fix.
 */
public class NavigatorActivity extends DrawerScreenActivity implements View.OnClickListener {
    /** The point of mode 1, kept for a screen opened again without its extras. */
    private static Location target;
    /** The time of the last fix a navigator handled, so that a fix handed on again is not recorded twice. */
    private static long handledFixTime;

    private CompassView compassView;
    private TextView azimuthText, targetText, speedText, accuracyText, coordinatesText;
    private Button recordButton;
    private Location lastFix;
    private double heading = 0;
    private float sunAzimuth, moonAzimuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDrawerContentView(R.layout.activity_navigator);

        compassView = findViewById(R.id.compass);
        azimuthText = findViewById(R.id.azimuthText);
        targetText = findViewById(R.id.targetText);
        speedText = findViewById(R.id.speedText);
        accuracyText = findViewById(R.id.accuracyText);
        coordinatesText = findViewById(R.id.coordinatesText);
        recordButton = findViewById(R.id.recordButton);
        recordButton.setOnClickListener(this);
        findViewById(R.id.mapButton).setOnClickListener(this);
        findViewById(R.id.statisticsButton).setOnClickListener(this);

        initSensors();
        VoiceAlerts.initSounds(this);
        VoiceAlerts.initTextToSpeech(this, findViewById(R.id.drawer_layout));
        showNotification = true;
        // The activity is registered here and unregistered in onDestroy, so the @Subscribe methods
        // receive events for the activity's whole life.
        EventBus.getDefault().register(this);
        GoogleMobileAdsConsentManager.getInstance(this).gatherConsent(this, formError -> { });
        // The stored flag is cleared before help opens, so later launches skip the help screen.
        if (SettingsPrefs.firstTime) {
            SettingsPrefs.prefs.edit().putBoolean("firstTime", false).apply();
            startActivity(new Intent(this, HelpActivity.class));
        }
        // A screen recreated from saved state goes on with its trip.
        if (savedInstanceState != null) getIntent().removeExtra("reset");
        // On a fresh launch the extras are applied as they came. After recreation the same intent
        // is applied without its reset, so the mode and target stay.
        applyIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, so a later recreation reads this intent rather than
        // the one that first started the screen.
        setIntent(intent);
        applyIntent(intent);
    }

    /** "reset" starts a new trip; "mode" picks compass (0), point (1) or track (2). */
    private void applyIntent(Intent intent) {
        // The reset clears trip figures and navigation state before the new mode and target are
        // applied, so the new trip starts from zero.
        if (intent.getBooleanExtra("reset", false)) {
            TripStats.reset();
            NavigationCalculator.reset();
        }
        // Without a mode extra the current mode is kept, so an intent with no extras leaves mode 2
        // active if it already was.
        NavigationFlags.mode = intent.getIntExtra("mode", NavigationFlags.mode);
        // Both coordinates arrive as strings. destLongitude must come with destLatitude, because
        // Double.parseDouble throws on null and on malformed text.
        if (intent.hasExtra("destLatitude")) {
            target = new Location("target");
            target.setLatitude(Double.parseDouble(intent.getStringExtra("destLatitude")));
            target.setLongitude(Double.parseDouble(intent.getStringExtra("destLongitude")));
        }
        // Recording is switched on only when the intent names a mode other than compass and
        // autoRecord is set. It is never switched off here.
        if (intent.hasExtra("mode") && NavigationFlags.mode != 0 && SettingsPrefs.autoRecord) {
            NavigationFlags.recording = true;
        }
        updateRecordButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The button is refreshed on every resume because the static recording flag can change
        // while another screen is in front.
        updateRecordButton();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected int getCurrentNavigationItemId() {
        return R.id.nav_navigation;
    }

    /** The target of the current mode: the point, the track's end, or none. */
    private Location destination() {
        // Mode 1 gives null if no point was ever set. Mode 2 gives the last track point, or null
        // for an empty track. Any other mode gives null.
        if (NavigationFlags.mode == 1) return target;
        if (NavigationFlags.mode == 2 && Track.track.size() > 0) return Track.track.get(Track.track.size() - 1);
        return null;
    }

    @Override
    public void onLocationUpdated(Location fix) {
        // The sound plays only for the first fix this instance receives, since lastFix starts
        // null.
        if (lastFix == null) VoiceAlerts.playSound("connected");
        lastFix = fix;
        // A manual value that does not parse, such as "3,5", falls back to a declination of 0.
        if (SettingsPrefs.overrideDeclination) {
            try {
                TripStats.declination = Double.parseDouble(SettingsPrefs.manualDeclination);
            } catch (NumberFormatException e) {
                TripStats.declination = 0;
            }
        } else {
            // Otherwise the geomagnetic model at the fix's latitude, longitude, altitude and time
            // gives the declination in degrees, positive east.
            TripStats.declination = new GeomagneticField((float) fix.getLatitude(), (float) fix.getLongitude(),
                    (float) fix.getAltitude(), fix.getTime()).getDeclination();
        }
        // handledFixTime is static and shared by every instance, so a fix with the same timestamp
        // is added to Path only once. The time is stored even when not recording.
        if (NavigationFlags.recording && fix.getTime() != handledFixTime) Path.fillPath(fix);
        handledFixTime = fix.getTime();
        // Stats are updated before showFix below, because showFix reads the Labels that
        // updateStats fills.
        TripStats.updateStats(fix);
        // When hasMagnetometer is false, or in car mode, the heading comes from movement. A
        // negative result from updateBearing leaves the previous heading in place.
        if (!hasMagnetometer || SettingsPrefs.carMode) {
            double bearing = TripStats.updateBearing(fix);
            if (bearing >= 0) heading = bearing;
        }
        // Guidance runs only when there is a destination. In point mode the route list is empty;
        // in track mode it is the track itself.
        Location destination = destination();
        if (destination != null) {
            List<Location> route = NavigationFlags.mode == 2 ? Track.track : new ArrayList<>();
            NavigationCalculator.updateNavigation(fix, destination, route, heading, this);
        }
        // Sun and moon come before showHeading, which hands their azimuths to the compass.
        updateSunAndMoon(fix);
        showFix(fix);
        showHeading();
    }

    private void updateSunAndMoon(Location fix) {
        // Both positions are computed for the present moment, since no date is given. A body at or
        // below the horizon, with altitude 0 or less, is hidden.
        SunPosition sun = SunPosition.compute().at(fix.getLatitude(), fix.getLongitude()).execute();
        MoonPosition moon = MoonPosition.compute().at(fix.getLatitude(), fix.getLongitude()).execute();
        sunAzimuth = (float) sun.getAzimuth();
        moonAzimuth = (float) moon.getAzimuth();
        compassView.setSunVisibility(SettingsPrefs.showSunAndMoon && sun.getAltitude() > 0);
        compassView.setMoonVisibility(SettingsPrefs.showSunAndMoon && moon.getAltitude() > 0);
        compassView.setShowSunPath(SettingsPrefs.showSunPath);
        if (SettingsPrefs.showSunPath) {
            SunTimes times = SunTimes.compute().at(fix.getLatitude(), fix.getLongitude()).execute();
            // When the sun does not rise or set, as in polar day or night, setArc is not called
            // and the arc stays as it was.
            if (times.getRise() != null && times.getSet() != null) {
                // The arc spans the sun's azimuths at the computed rise and set times.
                float rise = (float) SunPosition.compute().on(times.getRise()).at(fix.getLatitude(), fix.getLongitude()).execute().getAzimuth();
                float set = (float) SunPosition.compute().on(times.getSet()).at(fix.getLatitude(), fix.getLongitude()).execute().getAzimuth();
                compassView.setArc(rise, set, true, compassView.getWidth());
            }
        } else {
            compassView.setArc(0, 0, false, compassView.getWidth());
        }
    }

    private void showFix(Location fix) {
        boolean miles = SettingsPrefs.imperialSys;
        // The Labels text is already in the chosen unit system; only the unit name is added here.
        speedText.setText(Labels.speedText + (miles ? " mi/h" : " km/h"));
        accuracyText.setText(getString(R.string.accuracy) + ": " + Labels.accuracyText + " m");
        Location destination = destination();
        if (destination == null) {
            targetText.setText("");
        } else {
            // From TripStats.tripDistance: updateNavigation has just set it, after updateStats made the labels.
            double distance = TripStats.tripDistance / 1000.0 * (miles ? 0.621371192 : 1);
            // For example, 2500 m shows as "2.50 km" or "1.55 mi" (2.5 × 0.621371192). The bearing
            // is rounded to whole degrees, and Locale.US keeps the decimal point a dot.
            targetText.setText(String.format(Locale.US, "%.2f %s  %d°", distance, miles ? "mi" : "km", Math.round(targetBearing(fix, destination))));
        }
        if (SettingsPrefs.mgrsCoordinates) {
            UtmPosition utm = new UtmPosition();
            // convert takes radians, and only a return of 0 is treated as success; any other
            // result shows "UTM N/A".
            if (utm.convert(Math.toRadians(fix.getLatitude()), Math.toRadians(fix.getLongitude())) == 0) {
                coordinatesText.setText(String.format(Locale.US, "UTM %d%s %.0fE %.0fN", utm.getZone(),
                        AVKey.NORTH.equals(utm.getHemisphere()) ? "N" : "S", utm.getEasting(), utm.getNorthing()));
            } else {
                coordinatesText.setText("UTM N/A");
            }
        } else if (SettingsPrefs.dmsCoordinates) {
            coordinatesText.setText(toDms(fix.getLatitude(), 'N', 'S') + "  " + toDms(fix.getLongitude(), 'E', 'W'));
        } else {
            // Five decimals of a degree is about a metre of latitude.
            coordinatesText.setText(String.format(Locale.US, "%.5f, %.5f", fix.getLatitude(), fix.getLongitude()));
        }
    }

    static String toDms(double value, char positive, char negative) {
        // Rounded to hundredths of a second first, so that 59.999" carries into the minutes.
        long hundredths = Math.round(Math.abs(value) * 360000);
        // The three parts come from whole hundredths of a second. For example, 10.9999999 rounds
        // to 3960000 hundredths, which gives 11°00'00.00" rather than 10°59'60.00". The sign only
        // chooses the letter.
        long degrees = hundredths / 360000;
        long minutes = hundredths / 6000 % 60;
        double seconds = hundredths % 6000 / 100.0;
        // %05.2f pads the seconds to two whole digits, so 5.3 prints as 05.30.
        return String.format(Locale.US, "%d°%02d'%05.2f\"%c", degrees, minutes, seconds, value < 0 ? negative : positive);
    }

    /** Along a track the needle shows the way to the track, to a point the bearing to it. */
    private double targetBearing(Location fix, Location destination) {
        // In track mode the bearing comes from Track's own state, so fix and destination are not
        // used.
        return NavigationFlags.mode == 2 ? Track.bearingToNearestPointOnTrack() : GeoUtils.bearingBetween(fix, destination);
    }

    @Override
    protected void onOrientationChanged(double azimuth, float[] magnetic) {
        heading = azimuth;
        // Adding the declination turns magnetic north into true north. Adding 360 and taking % 360
        // keeps the result in range: 355 + 10 gives 5, and 3 − 8 gives 355.
        if (SettingsPrefs.declinationCorrection) heading = (heading + TripStats.declination + 360) % 360;
        showHeading();
    }

    private void showHeading() {
        // The value is rounded before % so that 359.7 shows as "0°", not "360°".
        azimuthText.setText(Math.round(heading) % 360 + "°");
        azimuthText.setTextSize(TypedValue.COMPLEX_UNIT_SP, SettingsPrefs.bigAzimuth ? 48 : 24);
        Location destination = destination();
        // The needle stays at 0 until there is both a destination and a first fix.
        float needle = destination == null || lastFix == null ? 0 : (float) targetBearing(lastFix, destination);
        // The dial gets the negated heading, the needle, sun and moon get their azimuths as they
        // are, and the declination is passed negated.
        compassView.updateRotations((float) -heading, needle, sunAzimuth, moonAzimuth, (float) -TripStats.declination);
    }

    @Override
    protected int handleAccuracyChanged(int accuracy) {
        // With alerts disabled, the accuracy is returned without playing a sound and without
        // calling the superclass handler.
        if (SettingsPrefs.disableMagneticAlert) return accuracy;
        // Both unreliable and low accuracy play the alert before the superclass handles the value.
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE || accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
            VoiceAlerts.playSound("alert");
        }
        return super.handleAccuracyChanged(accuracy);
    }

    private void updateRecordButton() {
        recordButton.setText(NavigationFlags.recording ? R.string.btn_rec_on : R.string.btn_rec_off);
    }

    @Override
    public void onClick(View view) {
        // The click sound plays for every button, before its action.
        VoiceAlerts.playSound("button");
        if (view.getId() == R.id.mapButton) {
            Intent intent = new Intent(this, Map.class);
            Location destination = destination();
            // The map receives the destination as strings, in the same form applyIntent parses.
            // With no destination it is opened with the action "compass".
            if (destination == null) {
                intent.putExtra("action", "compass");
            } else {
                intent.putExtra("action", "navigate");
                intent.putExtra("destLatitude", String.valueOf(destination.getLatitude()));
                intent.putExtra("destLongitude", String.valueOf(destination.getLongitude()));
            }
            startActivity(intent);
        } else if (view.getId() == R.id.statisticsButton) {
            startActivity(new Intent(this, StatisticsActivity.class));
        } else if (view.getId() == R.id.recordButton) {
            // Only the shared flag changes. onLocationUpdated reads it on each fix to decide
            // whether to extend Path.
            NavigationFlags.recording = !NavigationFlags.recording;
            updateRecordButton();
        }
    }

    /** Saves the recorded path as a track, in the text that Track.setNewTrack reads. */
    @Subscribe
    public void onConfirmEvent(ConfirmEvent event) {
        // Each point becomes latitude:longitude:altitude followed by '|', so one point at 48.1,
        // 11.5 and 520 m gives "48.1:11.5:520.0|". An empty path gives an empty string.
        StringBuilder points = new StringBuilder();
        for (Location location : Path.path) {
            points.append(location.getLatitude()).append(':').append(location.getLongitude()).append(':').append(location.getAltitude()).append('|');
        }
        // The date uses the device's default locale and time zone, and the same string appears in
        // both the track name and the toast.
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
        // The name is track_name, then '|', then the date with an "h" suffix; the distance is
        // TripStats.pathDistance as it stands.
        TrackRepository.save(this, getString(R.string.track_name) + "|" + date + "h", TripStats.pathDistance, points.toString());
        Toast.makeText(this, getString(R.string.track_name) + " " + date, Toast.LENGTH_SHORT).show();
    }

    @Subscribe
    public void onArrivedEvent(ArrivedEvent event) {
        // The toast is the only response to ArrivedEvent on this screen.
        Toast.makeText(this, R.string.arrived, Toast.LENGTH_LONG).show();
    }
}
