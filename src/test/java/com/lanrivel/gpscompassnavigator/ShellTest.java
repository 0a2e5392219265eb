/*
 * Tests the app shell around the navigator: settings and their readers, screen language, the
 * drawer, exit, the location service, permission and provider prompts, and dialogs whose
 * don't-show-again choice is stored. Each test builds on AppTestCase's fresh trip and starts
 * screens through it. It drives them with clicks, permission results and simulated fixes, idling
 * the main looper after each action so the effects land before the asserts.
 */
package com.lanrivel.gpscompassnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.lanrivel.gpscompassnavigator.ui.HelpActivity;
import com.lanrivel.gpscompassnavigator.ui.Map;
import com.lanrivel.gpscompassnavigator.ui.SettingsActivity;
import com.lanrivel.gpscompassnavigator.ui.navigator.NavigatorActivity;
import com.lanrivel.gpscompassnavigator.ui.navigator.StatisticsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.compass.LocationState;
import app.compass.SettingsPrefs;
import app.navigation.NavigationFlags;
import app.navigation.VoiceAlerts;

@RunWith(RobolectricTestRunner.class)
public class ShellTest extends AppTestCase {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * performIdentifierAction runs the same handler as tapping the drawer item, without opening
     * the drawer.
     */
    private static void openDrawerItem(android.app.Activity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the button's click handler posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown dialog that holds the view. */
    private static AlertDialog dialogWith(int viewId) {
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            // Finds a dialog by a view only it contains, because several dialogs may be shown at
            // once and the latest is not always the one wanted.
            if (dialog.findViewById(viewId) != null) return (AlertDialog) dialog;
        }
        return null;
    }

    /**
     * Builds a fix with only provider, time and accuracy set, which is all the isBetterLocation
     * cases vary.
     */
    private static Location at(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void aSettingChangedOnTheScreenChangesItsReader() {
        SettingsActivity settings = start(SettingsActivity.class, new Intent(app(), SettingsActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        ((CheckBoxPreference) fragment.findPreference("imperialSys")).setChecked(true);
        ((ListPreference) fragment.findPreference("theme")).setValue("RedTheme");
        // Reloading shows that the checkbox and list changes were written to the preferences that
        // SettingsPrefs reads.
        SettingsPrefs.load(app());
        assertTrue(SettingsPrefs.imperialSys);
        assertEquals("RedTheme", SettingsPrefs.theme);

        NavigatorActivity navigator = (NavigatorActivity) startApp();
        feedFix(fix(52.52, 13.405));
        // The speed label ends in mi/h once imperialSys is on and a fix arrives.
        assertTrue(((TextView) navigator.findViewById(R.id.speedText)).getText().toString().endsWith("mi/h"));
        TypedValue accent = new TypedValue();
        navigator.getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        // RedTheme's accent must reach the navigator's theme, so the theme setting takes effect
        // when the screen starts.
        assertEquals(0xFFFF8A80, accent.data);
    }

    @Test
    public void everySettingThatTheCodeReadsIsOnTheScreen() {
        SettingsActivity settings = start(SettingsActivity.class, new Intent(app(), SettingsActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        // Every key listed here is one the code reads; a preference missing from the screen fails
        // with the key as the message.
        for (String key : new String[]{"declinationCorrection", "imperialSys", "carMode", "dmsCoordinates", "soundFx", "speakOn",
                "speakDirection", "speakDistance", "overrideDeclination", "mgrsCoordinates", "showSunAndMoon", "bigAzimuth",
                "residentMode", "geocoding", "disableMagneticAlert", "autoRecord", "mapAutocenter", "mapRotate", "language",
                "manualDeclination", "theme", "showSunPath", "bigCompassEnabled", "minTimeSeconds", "nightMap"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
    }

    @Test
    public void languageOtherThanAutoWrapsTheScreenInThatLanguage() {
        // With the language left at its default, the screen follows the device locale, here
        // German.
        RuntimeEnvironment.setQualifiers("de");
        assertEquals("de", start(HelpActivity.class, new Intent(app(), HelpActivity.class)).getResources().getConfiguration().getLocales().get(0).getLanguage());
        SettingsPrefs.prefs.edit().putString("language", "en").commit();
        assertEquals("en", start(HelpActivity.class, new Intent(app(), HelpActivity.class)).getResources().getConfiguration().getLocales().get(0).getLanguage());
        SettingsPrefs.prefs.edit().putString("language", "fr").commit();
        for (Class<? extends android.app.Activity> screen : Arrays.asList(HelpActivity.class, StatisticsActivity.class, Map.class)) {
            // Each screen is checked by name, so the message shows which one ignored the French
            // setting.
            assertEquals(screen.getName(), "fr", start(screen, new Intent(app(), screen).putExtra("action", "compass")).getResources().getConfiguration().getLocales().get(0).getLanguage());
        }
        AnalyticsApplication application = new AnalyticsApplication();
        // attachBaseContext is called by hand to check that the application context gets the same
        // language as the screens.
        application.attachBaseContext(app());
        assertEquals("fr", application.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void drawerOpensHelpAndMarksTheShownScreen() {
        NavigatorActivity navigator = (NavigatorActivity) startApp();
        openDrawerItem(navigator, R.id.nav_help);
        // The drawer item must have started HelpActivity, which startNext then builds.
        HelpActivity help = startNext(navigator);
        assertTrue(((NavigationView) help.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.nav_help).isChecked());
        assertTrue(shadowOf(help).getContentView() != null);
        openDrawerItem(help, R.id.nav_help);
        // Picking the drawer item of the screen already shown starts nothing.
        assertEquals(null, shadowOf(help).getNextStartedActivity());
    }

    @Test
    @SuppressWarnings("removal")
    public void exitStopsTheServiceClearsTheNotificationsAndEndsTheApp() {
        NavigatorActivity navigator = (NavigatorActivity) startApp();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is up while the navigator runs.
        assertEquals(1, shadowOf(manager).size());
        SecurityManager before = System.getSecurityManager();
        // A security manager that throws replaces System.exit, so the test survives and can read
        // the status. checkPermission allows everything, so the manager can be swapped back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            openDrawerItem(navigator, R.id.nav_exit);
            // Reaching this line means the exit item never called System.exit.
            fail();
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // The old manager is restored in finally, so the interceptor never outlives this test.
            System.setSecurityManager(before);
        }
        assertFalse(NavigationFlags.serviceStarted);
        // getNextStoppedService proves the location service was actually stopped, not just
        // flagged.
        assertEquals(LocationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(manager).size());
        assertTrue(navigator.isFinishing());
    }

    @Test
    public void theServiceBroadcastsTheBetterFixAndStoresIt() {
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("SERVICE_LOCATION_UPDATED"));
        // The interval is stored as text in milliseconds and must reach the GPS request unchanged,
        // as the last assert checks.
        SettingsPrefs.prefs.edit().putString("minTimeSeconds", "5000").commit();
        // The service is built and started directly, with no screen, so only its own broadcast is
        // counted.
        LocationService service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Location fix = fix(52.52, 13.405);
        shadowOf((LocationManager) app().getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one SERVICE_LOCATION_UPDATED broadcast is sent for the accepted fix.
        assertEquals(1, received.size());
        Location sent = received.get(0).getBundleExtra("Location").getParcelable("Location");
        assertEquals(52.52, sent.getLatitude(), 0);
        // The fix is also stored in the shared LocationState.
        assertEquals(52.52, LocationState.getInstance().getLocation().getLatitude(), 0);
        assertEquals(5000, shadowOf((LocationManager) app().getSystemService(LocationManager.class))
                .getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void isBetterLocationWeighsAgeAccuracyAndProvider() {
        LocationService service = new LocationService();
        Location best = at("gps", 100_000, 10);
        // Any fix beats having none.
        assertTrue(service.isBetterLocation(best, null));
        // These cases compare against best (gps, time 100000 ms, accuracy 10 m). A fix 11 s newer
        // wins even at 500 m accuracy, and a fix 11 s older loses even at 1 m.
        assertTrue(service.isBetterLocation(at("network", 111_000, 500), best));
        assertFalse(service.isBetterLocation(at("gps", 89_000, 1), best));
        // Within a second either way, accuracy decides. A network fix 1 s older but at 5 m wins,
        // and a network fix 1 s newer at the same 10 m wins.
        assertTrue(service.isBetterLocation(at("network", 99_000, 5), best));
        assertTrue(service.isBetterLocation(at("network", 101_000, 10), best));
        // A newer fix that is 140 m less accurate still wins from the same provider (gps) but
        // loses from another (network). A fix 240 m less accurate loses even from gps, and an
        // older fix of equal accuracy loses.
        assertTrue(service.isBetterLocation(at("gps", 101_000, 150), best));
        assertFalse(service.isBetterLocation(at("network", 101_000, 150), best));
        assertFalse(service.isBetterLocation(at("gps", 101_000, 250), best));
        assertFalse(service.isBetterLocation(at("gps", 99_000, 10), best));
    }

    @Test
    public void theNotificationLeadsBackToTheNavigator() {
        startApp();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(101);
        // getSavedIntent reads the intent that the content PendingIntent wraps, so the tap target
        // can be checked without sending it.
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NavigatorActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void grantingLocationStartsTheServiceThenAsksForBackgroundAndNotifications() {
        // Starting with location denied means the navigator must not start the service on its own.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        NavigatorActivity navigator = (NavigatorActivity) startApp();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // The result is delivered by hand, with request code 1 and all three permissions granted.
        navigator.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(LocationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(NavigationFlags.serviceStarted);
        // Right after the grant the notification permission is requested and a background-location
        // dialog is shown; accepting that dialog requests background location.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(navigator).getLastRequestedPermission().requestedPermissions[0]);
        AlertDialog background = ShadowAlertDialog.getLatestAlertDialog();
        press(background, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(navigator).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void bothProvidersOffAskToOpenTheLocationSettings() {
        LocationManager manager = (LocationManager) app().getSystemService(LocationManager.class);
        // With both GPS and network off, starting the navigator shows the dialog that leads to the
        // system's location settings.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        NavigatorActivity navigator = (NavigatorActivity) startApp();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(navigator).getNextStartedActivity().getAction());
        // gpsDialogShown is false again once the dialog is answered.
        assertFalse(navigator.gpsDialogShown);
    }

    @Test
    public void noMagnetometerWarningKeepsItsDontShowAgainChoice() {
        // Any value other than checked lets the no-magnetometer warning appear again, undoing the
        // base class default.
        SettingsPrefs.prefs.edit().putString("skipMessageNoMagnetometer", "NOT checked").commit();
        startApp();
        AlertDialog warning = dialogWith(R.id.reportPointSkipMessageAfterClosing);
        ((CheckBox) warning.findViewById(R.id.reportPointSkipMessageAfterClosing)).setChecked(true);
        press(warning, DialogInterface.BUTTON_POSITIVE);
        assertEquals("checked", SettingsPrefs.prefs.getString("skipMessageNoMagnetometer", ""));
    }

    @Test
    public void missingSpeechLanguageDialogKeepsItsChoice() {
        startApp();
        // The text-to-speech init is fired by hand with SUCCESS, which makes the app show the
        // missing-language dialog found below.
        shadowOf(VoiceAlerts.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AlertDialog speech = dialogWith(R.id.checkBox1);
        ((CheckBox) speech.findViewById(R.id.checkBox1)).setChecked(true);
        press(speech, DialogInterface.BUTTON_POSITIVE);
        // Ticking the checkbox before OK stores checked under skipLanguage.
        assertEquals("checked", SettingsPrefs.prefs.getString("skipLanguage", ""));
    }
}
