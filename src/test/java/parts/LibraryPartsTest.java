/*
 * Checks helper components on their own, without opening any app screen. The components are UTM
 * conversion, the chart viewport and its animators, and the chart value formatter. The rest are
 * field descriptors, the named thread factory, package queries, IabBroadcastReceiver with log
 * tags, and the delayed autocomplete field. Time-based parts are driven by idling Robolectric's
 * main looper for set durations, so their timings are in looper time, not wall time. Small helpers
 * build the shared fixtures. utm converts degrees to radians and checks the returned status.
 * viewport gives a 200 by 100 pixel content area over a 0 to 100 square. The recording classes
 * capture what the animators push.
 */
package parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Looper;
import android.os.Process;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.lanrivel.gpscompassnavigator.geoautocomplete.DelayAutoCompleteTextView;
import com.lanrivel.gpscompassnavigator.putil.IabBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import app.compass.LocationState;
import app.compass.LogHelper;
import app.descriptor.FieldDescriptor;
import app.format.ChartValueFormatter;
import app.pkg.InstantAppDetector;
import app.pkg.PackageHelper;
import chart.ChartView;
import chart.animation.FractionAnimator;
import chart.animation.ViewportAnimator;
import chart.viewport.ChartViewport;
import geo.utm.UtmPosition;
import gov.nasa.worldwind.avlist.AVKey;
import lecho.lib.hellocharts.animation.ChartAnimationListener;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Viewport;
import thread.naming.NamedThreadFactory;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    /**
     * These annotated fields are read by reflection in the field-descriptor test, which needs two
     * Deprecated instances that differ.
     */
    @Deprecated
    static int first;
    @Deprecated(since = "2")
    static int second;
    @SuppressWarnings("unused")
    static int third;

    /**
     * convert takes radians and returns a status code; the in-range places below all expect 0.
     */
    private static UtmPosition utm(double latitude, double longitude, long expected) {
        UtmPosition utm = new UtmPosition();
        assertEquals(expected, utm.convert(Math.toRadians(latitude), Math.toRadians(longitude)));
        return utm;
    }

    @Test
    public void utmOfKnownPlacesTheirSpecialZonesAndErrors() {
        // Sydney lies in zone 56 south; easting and northing must match to within 2 m.
        UtmPosition sydney = utm(-33.8688, 151.2093, 0);
        assertEquals(56, sydney.getZone());
        assertEquals(AVKey.SOUTH, sydney.getHemisphere());
        assertEquals(334369, sydney.getEasting(), 2);
        assertEquals(6250948, sydney.getNorthing(), 2);
        // Longitude 3 is the central meridian of zone 31, so the easting is exactly the 500000 m
        // false easting.
        UtmPosition equator = utm(0, 3, 0);
        assertEquals(AVKey.NORTH, equator.getHemisphere());
        assertEquals(500000, equator.getEasting(), 1e-6);
        assertEquals(31, equator.getZone());
        // These are the standard UTM exceptions. At 60N 5E, zone 32 is widened over southwest
        // Norway. At 78N, Svalbard puts 15E in zone 33 and 35E in zone 37 rather than 36.
        assertEquals(32, utm(60, 5, 0).getZone());
        assertEquals(33, utm(78, 15, 0).getZone());
        assertEquals(37, utm(78, 35, 0).getZone());
        // Out-of-range input gives a distinct nonzero status for each case: latitude 87, longitude
        // 400, and both out of range at once.
        utm(87, 10, 1);
        utm(10, 400, 2);
        utm(-85, -200, 3);
    }

    private static ChartViewport viewport() {
        ChartViewport viewport = new ChartViewport();
        // 220 by 120 pixels with 10 px padding on each side leaves a 200 by 100 content area, from
        // x 10 to 210 and y 10 to 110.
        viewport.setSize(220, 120, 10, 10, 10, 10);
        // Viewports are given as left, top, right, bottom, so y grows upward.
        viewport.setMaxViewport(0, 100, 100, 0);
        viewport.setCurrentViewport(0, 100, 100, 0);
        return viewport;
    }

    @Test
    public void chartViewportConvertsClampsAndKeepsItsMinimumSize() {
        ChartViewport viewport = viewport();
        // x 50 maps to 10 + 50/100 * 200 = 110, and y 0 maps to the bottom content edge, 110.
        assertEquals(10, viewport.toPixelX(0), 1e-4);
        assertEquals(110, viewport.toPixelX(50), 1e-4);
        assertEquals(110, viewport.toPixelY(0), 1e-4);
        PointF point = new PointF();
        // The reverse of (110, 60) is x (110-10)/200*100 = 50 and y (110-60)/100*100 = 50. x 5
        // lies in the padding, so the call returns false.
        assertTrue(viewport.pixelToViewport(110, 60, point));
        assertEquals(50, point.x, 1e-4);
        assertEquals(50, point.y, 1e-4);
        assertFalse(viewport.pixelToViewport(5, 60, point));

        // A window larger than the maximum is clipped to it on each side.
        viewport.setCurrentViewport(-20, 130, 50, -10);
        assertEquals(new Viewport(0, 100, 50, 0), viewport.getCurrentViewport());
        // A 1 by 1 window is widened to 5 by 5 and shifted back inside the maximum, so it ends at
        // right 100.
        viewport.setCurrentViewport(98, 50, 99, 49);
        assertEquals(new Viewport(95, 50, 100, 45), viewport.getCurrentViewport());
        // Zoom factor 2 asks for half the maximum in each direction, a 50 by 50 window kept inside
        // the bounds.
        viewport.setZoomFactor(2);
        assertEquals(new Viewport(50, 50, 100, 0), viewport.getCurrentViewport());
        // Moving the left and top to (90, 20) would push a 50-unit window past 100 and below 0, so
        // it is clamped back to the same place.
        viewport.setOrigin(90, 20);
        assertEquals(new Viewport(50, 50, 100, 0), viewport.getCurrentViewport());

        List<Viewport> told = new ArrayList<>();
        // The mapper is told of each change with the very object getCurrentViewport returns.
        viewport.setViewportMapper(told::add);
        viewport.setCurrentViewport(0, 100, 100, 0);
        assertSame(viewport.getCurrentViewport(), told.get(0));
    }

    /** A chart that records what the animators drive into it. */
    private static class RecordingChart implements ChartView {
        /**
         * Each list is filled by one callback; finished counts onDataAnimationFinished calls.
         */
        final List<Float> fractions = new ArrayList<>();
        final List<Viewport> viewports = new ArrayList<>();
        int finished;

        @Override
        public void onDataAnimationUpdate(float scale) {
            fractions.add(scale);
        }

        @Override
        public void onDataAnimationFinished() {
            finished++;
        }

        @Override
        public void setCurrentViewport(Viewport viewport) {
            // Stores a copy, so a later frame that changes the same Viewport object cannot rewrite
            // earlier entries.
            viewports.add(new Viewport(viewport));
        }
    }

    private static class CountingListener implements ChartAnimationListener {
        int started, finished;

        @Override
        public void onAnimationStarted() {
            started++;
        }

        @Override
        public void onAnimationFinished() {
            finished++;
        }
    }

    @Test
    public void animatorsDriveTheChartOver300MillisecondsAndTellTheListener() {
        RecordingChart chart = new RecordingChart();
        CountingListener listener = new CountingListener();
        ViewportAnimator viewportAnimator = new ViewportAnimator(chart);
        viewportAnimator.setListener(listener);
        viewportAnimator.animateTo(new Viewport(0, 10, 10, 0), new Viewport(10, 20, 20, 10));
        // 400 ms of looper time covers the 300 ms run. The halfway frame (5, 15, 15, 5) must
        // appear, the exact target must come last, and the listener must hear one start and one
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(chart.viewports.contains(new Viewport(5, 15, 15, 5)));
        assertEquals(new Viewport(10, 20, 20, 10), chart.viewports.get(chart.viewports.size() - 1));
        assertEquals(1, listener.started);
        assertEquals(1, listener.finished);

        FractionAnimator fractionAnimator = new FractionAnimator(chart);
        // A null listener must be accepted. The chart still sees a fraction of 0.5, ends at
        // exactly 1, and gets one finish call.
        fractionAnimator.setListener(null);
        fractionAnimator.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, chart.finished);
        assertTrue(chart.fractions.contains(0.5f));
        assertEquals(1f, chart.fractions.get(chart.fractions.size() - 1), 0);
    }

    private static String tail(char[] buffer, int count) {
        // The formatter writes right-aligned into the end of the buffer and returns the count of
        // chars it used, so the result is read from the tail.
        return new String(buffer, buffer.length - count, count);
    }

    @Test
    public void formatterUsesTheLocaleSeparatorAndCutsLongLabels() {
        Locale before = Locale.getDefault();
        try {
            // The default locale is changed here and restored in finally, so later tests keep
            // their own locale.
            Locale.setDefault(Locale.GERMANY);
            ChartValueFormatter german = new ChartValueFormatter();
            char[] buffer = new char[64];
            // A formatter made under GERMANY writes 12.5 with one decimal as 12,5; one made under
            // US writes a point.
            assertEquals("12,5", tail(buffer, german.formatValue(buffer, 12.5f, 1)));
            Locale.setDefault(Locale.US);
            assertEquals("-3.25", tail(buffer, new ChartValueFormatter().formatValue(buffer, -3.25f, 2)));
            assertEquals("North", tail(buffer, german.formatLabel(buffer, new AxisValue(1).setLabel("North"))));
            char[] small = new char[4];
            // A label longer than the buffer is cut to fit: the 9 chars of Northwest in a 4-char
            // buffer give Nort and a count of 4.
            assertEquals(4, german.formatLabel(small, new AxisValue(1).setLabel("Northwest")));
            assertEquals("Nort", new String(small));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void fieldDescriptorKeepsOnePropertyPerAnnotationType() throws Exception {
        Deprecated plain = LibraryPartsTest.class.getDeclaredField("first").getAnnotation(Deprecated.class);
        Deprecated since = LibraryPartsTest.class.getDeclaredField("second").getAnnotation(Deprecated.class);
        // build takes a snapshot, so adding the since variant afterwards changes only later
        // builds. In those builds the newer annotation replaces the older one of the same type.
        FieldDescriptor.Builder builder = FieldDescriptor.newBuilder("field").addProperty(plain);
        FieldDescriptor built = builder.build();
        builder.addProperty(since);
        assertSame(plain, built.getProperty(Deprecated.class));
        assertSame(since, builder.build().getProperty(Deprecated.class));
        // Equality and hash code follow the name and the properties, so a descriptor with the
        // annotation differs from a bare one of the same name.
        assertEquals(built, FieldDescriptor.newBuilder("field").addProperty(plain).build());
        assertEquals(built.hashCode(), FieldDescriptor.newBuilder("field").addProperty(plain).build().hashCode());
        assertNotEquals(built, FieldDescriptor.withName("field"));
        assertEquals(FieldDescriptor.withName("field"), FieldDescriptor.newBuilder("field").build());
        assertNull(FieldDescriptor.withName("field").getProperty(Deprecated.class));
    }

    @Test
    public void namedThreadsRunTheirTaskAndRefuseANullName() throws InterruptedException {
        AtomicInteger ran = new AtomicInteger();
        // The thread carries exactly the given name, with no suffix, and runs its task once.
        Thread thread = new NamedThreadFactory("worker").newThread(ran::incrementAndGet);
        assertEquals("worker", thread.getName());
        thread.start();
        thread.join();
        assertEquals(1, ran.get());
        try {
            // A null name must fail at construction with exactly this message.
            new NamedThreadFactory(null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Name must not be null", e.getMessage());
        }
    }

    @Test
    public void packageHelperAnswersForThisApp() throws PackageManager.NameNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        PackageHelper helper = new PackageHelper(context);
        String name = context.getPackageName();
        // The label comes from the app's own manifest, both alone and paired with the icon.
        assertEquals("GPS Compass Navigator", helper.getAppLabel(name).toString());
        assertEquals("GPS Compass Navigator", helper.getAppLabelAndIcon(name).first.toString());
        assertEquals(name, helper.getPackageInfo(name, 0).packageName);
        // This process's uid must own the package, and under Robolectric the app is not an instant
        // app and holds INTERNET.
        assertTrue(helper.checkPackageForUid(Process.myUid(), name));
        assertFalse(helper.isCallerInstantApp());
        assertEquals(PackageManager.PERMISSION_GRANTED, helper.checkPackagePermission("android.permission.INTERNET", name));
        try {
            // An unknown package must raise NameNotFoundException rather than return a value.
            helper.getAppLabel("no.such.app");
            fail();
        } catch (PackageManager.NameNotFoundException expected) {
        }
        assertFalse(InstantAppDetector.isInstantApp(context));
    }

    @Test
    public void receiverTellsItsListenerAndTagsAreCut() {
        AtomicInteger told = new AtomicInteger();
        // The listener is called once per receive, and a receiver built without a listener must
        // ignore the broadcast without failing.
        new IabBroadcastReceiver(told::incrementAndGet).onReceive(RuntimeEnvironment.getApplication(), new Intent("any"));
        new IabBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("any"));
        assertEquals(1, told.get());
        // Tags are the android_template prefix plus a name, cut to 22 chars. The 16-char prefix
        // leaves 6 for LocationState, giving Locati, while Map fits whole.
        assertEquals("android_templateLocati", LogHelper.tagFor(LocationState.class));
        assertEquals("android_templateMap", LogHelper.buildTag("Map"));
    }

    @Test
    public void searchFieldFiltersOnceTypingPauses() {
        Context context = RuntimeEnvironment.getApplication();
        DelayAutoCompleteTextView field = new DelayAutoCompleteTextView(context, null);
        List<String> filtered = new ArrayList<>();
        // With a threshold of 1, even a single char qualifies, so only the delay holds filtering
        // back.
        field.setThreshold(1);
        field.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1) {
            @Override
            public Filter getFilter() {
                return new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        filtered.add(constraint.toString());
                        return new FilterResults();
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                    }
                };
            }
        });
        field.setText("B");
        field.setText("Be");
        // B and Be arrive together, and Ber 300 ms later. Nothing is filtered 400 ms after Ber,
        // but by 600 ms one pass has run, for Ber alone. So each change restarts a wait longer
        // than 400 ms and at most 600 ms, and earlier texts are dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        field.setText("Ber");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(filtered.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("Ber"), filtered);
    }
}
