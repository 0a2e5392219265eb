/*
 * Shows live trip figures and two charts, speed and altitude against distance travelled. A
 * runnable reposts itself every second and rebuilds everything from TripStats, Labels and the
 * shared Path list. In mode 2 it adds a grey altitude profile of the loaded track. Units are
 * chosen once when the views are set up. Pausing or the back key set finishing, which turns
 * refreshes into no-ops, and onDestroy removes the pending posts.
 */
package com.lanrivel.gpscompassnavigator.ui.navigator;

import app.compass.SettingsPrefs;
import app.navigation.NavigationFlags;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import com.lanrivel.gpscompassnavigator.R;
import com.lanrivel.gpscompassnavigator.ui.base.LocaleHelper;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import geo.GeoUtils;

public class StatisticsActivity extends AppCompatActivity implements KeyEvent.Callback, View.OnClickListener {

    private TextView
        startTimeView, elapsedTimeView,
        etaView, pathDistanceView, tripDistanceView,
        paceView, avgSpeedView, maxSpeedView,
        speedView, minAltitudeView, altitudeView,
        maxAltitudeView, elapsedView;

    private LineChartView speedChart, altitudeChart;
    private Line trackLine;
    private GestureDetector gestureDetector;
    private String distanceUnit, speedUnit, altitudeUnit;
    private double distanceFactor = 1, altitudeFactor = 1;
    private Handler handler = new Handler();
    private boolean finishing = false;
    private String language = "en";

    /**
     * Reposts itself from finally, so an exception still leaves the next refresh scheduled 1000 ms
     * later. Only onDestroy's removeCallbacksAndMessages ends the loop, and finishing merely makes
     * each run do nothing.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                refreshStatistics();

            } finally {
                handler.postDelayed(refreshTask, 1000);
            }
        }
    };

    /**
     * The track profile is built once per activity instance. Later changes to Track.track don't
     * reach the chart until the activity is created again.
     */
    private boolean trackPending = true;

    /**
     * Must run after setContentView, since it looks up views in the inflated layout.
     */
    private void initViews() {

        // Units, and the factors from km and m to them, are fixed when the views are set up. A
        // changed setting takes effect on the next onCreate.
        if (SettingsPrefs.imperialSys) {
            distanceUnit = "mi";
            speedUnit = "mi/h";
            altitudeUnit = "ft";
            // 1 km is 0.621371192 mi and 1 m is 3.2808399 ft. In metric mode both factors keep
            // their initial value of 1.
            distanceFactor = 0.621371192;
            altitudeFactor = 3.2808399;
        }
        else {
            distanceUnit = "km";
            speedUnit = "km/h";
            altitudeUnit = "m";
        }

        // top panel
        startTimeView = findViewById(R.id.speed_value);
        elapsedTimeView = findViewById(R.id.distance_value);
        etaView = findViewById(R.id.duration_value);
        pathDistanceView = findViewById(R.id.path_distance);
        tripDistanceView = findViewById(R.id.trip_distance);
        paceView = findViewById(R.id.heading);
        avgSpeedView = findViewById(R.id.avg_speed);
        maxSpeedView = findViewById(R.id.max_speed);
        speedView = findViewById(R.id.speed);
        minAltitudeView = findViewById(R.id.min_altitude);
        altitudeView = findViewById(R.id.altitude);
        maxAltitudeView = findViewById(R.id.max_altitude);
        elapsedView = findViewById(R.id.elapsed);

        speedChart = findViewById(R.id.speed_chart);
        altitudeChart = findViewById(R.id.altitude_chart);

        speedChart.setBackgroundColor(Color.parseColor("#171717"));
        altitudeChart.setBackgroundColor(Color.parseColor("#171717"));

        // The activity is its own click listener, and onClick resets the trip stats.
        findViewById(R.id.reset_button).setOnClickListener(this);
    }

    // Initialize gestures for swiping right to go back.
    private void initGestures() {

        // A left-to-right fling finishes the activity when it moves more than 120 px horizontally,
        // faster than 200 px/s horizontally, and drifts at most 250 px vertically. For example,
        // from x=100 to x=300 with 40 px drift at 900 px/s closes the screen. A right-to-left
        // fling does nothing, and exceptions are ignored.
        class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
            private int SWIPE_MIN_DISTANCE = 120;
            private int SWIPE_MAX_OFF_PATH = 250;
            private int SWIPE_THRESHOLD_VELOCITY = 200;

            @Override
            public boolean onDown(MotionEvent e) {
                return true; // Must return true so that other methods are invoked.
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                        return false;

                    // right to left swipe
                    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        // left to right swipe
                        finish();
                    }
                } catch (Exception e) {
                }
                return false;
            }
        }

        this.gestureDetector = new GestureDetector(this, new MyGestureDetector());
        // Touches on the root layout go straight to the gesture detector.
        this.touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return StatisticsActivity.this.gestureDetector.onTouchEvent(event);
            }
        };
        View mainLayout = findViewById(R.id.layout);
        mainLayout.setOnTouchListener(this.touchListener);
    }

    View.OnTouchListener touchListener;


    /**
     * Rebuilds both charts from the whole path on each call, so the work grows with the path size.
     * The line colour is read from the current theme's lineColor attribute every time.
     */
    public void refreshStatistics() {

        if (finishing)
            return;

        try {

            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getTheme();
            theme.resolveAttribute(R.attr.lineColor, typedValue, true);
            @ColorInt int lineColor = typedValue.data;

            //Update current stats
            TripStats.updateElapsedTime();
            startTimeView.setText(TripStats.startTimeText);
            elapsedTimeView.setText(TripStats.elapsedText);
            etaView.setText(TripStats.etaText);
            // The Labels texts hold only the number, so the unit is appended here.
            pathDistanceView.setText(Labels.pathDistanceText + distanceUnit);
            // Shows "N/A" when mode is 0.
            if (NavigationFlags.mode != 0)
                tripDistanceView.setText(Labels.tripDistanceText + distanceUnit);
            else
                tripDistanceView.setText("N/A");
            speedView.setText(Labels.speedText + speedUnit);
            avgSpeedView.setText(Labels.averageSpeedText + speedUnit);
            maxSpeedView.setText(Labels.maxSpeedText + speedUnit);
            altitudeView.setText(Labels.altitudeText + altitudeUnit);
            minAltitudeView.setText(Labels.minAltitudeText + altitudeUnit);
            maxAltitudeView.setText(Labels.maxAltitudeText + altitudeUnit);
            paceView.setText(TripStats.pacePerKmText);

            //SPEED CHART
            List<PointValue> pointValueList = new ArrayList<>();
            double totalDistance = 0;
            // The x value is cumulative distance in km or mi. Only points after the first with
            // speed above 0 contribute, and gaps at skipped points are not added. Example: 10 m/s
            // is 36 km/h, or 22.4 mi/h after the 0.621371192 factor.
            for (int i = 0; i < Path.path.size(); i++)
                if (Path.path.get(i).getSpeed() > 0)
                    if (i > 0) {
                        // Metres are divided by 1000 and then scaled: 500 m adds 0.5 km, or about
                        // 0.31 mi.
                        totalDistance += GeoUtils.distance(Path.path.get(i - 1), Path.path.get(i)) / 1000.0F * distanceFactor;
                        if (!SettingsPrefs.imperialSys)
                            pointValueList.add(new PointValue((float) totalDistance, (float) (Path.path.get(i).getSpeed() * 3.6)));
                        else
                            pointValueList.add(new PointValue((float) totalDistance, (float) (Path.path.get(i).getSpeed() * 3.6 * 0.621371192)));
                    }

            Line line1 = new Line(pointValueList).setColor(lineColor).setHasLines(true).setStrokeWidth(2).setHasPoints(false).setFilled(true);
            List<Line> speedLines = new ArrayList<>();
            speedLines.add(line1);

            LineChartData speedData = new LineChartData();
            Axis axisX = new Axis();
            Axis axisY = new Axis().setHasLines(true);
            axisX.setName("Distance " + distanceUnit);
            axisY.setName("Speed " + speedUnit);

            speedData.setLines(speedLines);
            speedData.setAxisXBottom(axisX);
            speedData.setAxisYLeft(axisY);
            speedChart.setLineChartData(speedData);

            //ALTITUDE CHART
            pointValueList = new ArrayList<>();
            totalDistance = 0;
            // Uses the same point and distance rules as the speed chart, so both x axes line up.
            // Altitude is scaled from metres, so 100 m plots as about 328 ft.
            for (int i = 0; i < Path.path.size(); i++)
                if (Path.path.get(i).getSpeed() > 0)
                    if (i > 0) {
                        totalDistance += GeoUtils.distance(Path.path.get(i - 1), Path.path.get(i)) / 1000.0F * distanceFactor;
                        pointValueList.add(new PointValue((float) totalDistance, (float) (Path.path.get(i).getAltitude() * altitudeFactor)));
                    }

            LineChartData altitudeData = new LineChartData();

            //+Track
            if ((NavigationFlags.mode == 2) && (Track.track.size() > 0))
                if (trackPending)
                {
                    List<PointValue> pointValueList2 = new ArrayList<>();
                    double totalDistance2 = 0;
                    for (int i = 0; i < Track.track.size(); i++)
                        if (i > 0) {
                            totalDistance2 += GeoUtils.distance(Track.track.get(i - 1), Track.track.get(i)) / 1000.0F * distanceFactor;
                            pointValueList2.add(new PointValue((float) totalDistance2, (float) (Track.track.get(i).getAltitude() * altitudeFactor)));
                        }

                    trackLine = new Line(pointValueList2).setColor(Color.GRAY).setHasLines(true).setStrokeWidth(1).setHasPoints(false).setFilled(true);
                    trackPending = false;
                }

            List<Line> altitudeLines = new ArrayList<>();
            // After it is first built, the same track line is reused on every refresh, and it is
            // added before the path line.
            if (trackLine != null)
                altitudeLines.add(trackLine);
            altitudeLines.add(new Line(pointValueList).setColor(lineColor).setHasLines(true).setStrokeWidth(2).setHasPoints(false).setFilled(true));

            axisX = new Axis();
            axisY = new Axis().setHasLines(true);
            axisX.setName("Distance " + distanceUnit);
            axisY.setName("Altitude " + altitudeUnit);

            altitudeData.setLines(altitudeLines);
            altitudeData.setAxisXBottom(axisX);
            altitudeData.setAxisYLeft(axisY);
            altitudeChart.setLineChartData(altitudeData);

        } catch (Exception e) {
            // Only logs. The refresh task still reposts, so the next second tries again.
            Log.e("Exception", e.toString());
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Any language value other than "auto" wraps the context in that language.
        String language = PreferenceManager.getDefaultSharedPreferences(newBase).getString("language", "auto");
        if (!language.equals("auto"))
            super.attachBaseContext(LocaleHelper.wrapContext(newBase, language));
        else
            super.attachBaseContext(newBase);
    }

    @Override
    public void onClick(View view) {
        // Only the trip stats are reset here, and the new values appear on the next one-second
        // refresh.
        if (view.getId() == R.id.reset_button)
            TripStats.reset();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language = SettingsPrefs.language;
        // set theme
        String theme = SettingsPrefs.theme;
        // A null or unknown theme name keeps the theme from the manifest. setTheme has to come
        // before setContentView to take effect.
        if (theme != null) {
            if (theme.equals("BlueTheme")) {
                setTheme(R.style.BlueTheme);
            } else if (SettingsPrefs.theme.equals("YellowTheme")) {
                setTheme(R.style.YellowTheme);
            } else if (SettingsPrefs.theme.equals("RedTheme")) {
                setTheme(R.style.RedTheme);
            } else if (SettingsPrefs.theme.equals("GreenTheme")) {
                setTheme(R.style.GreenTheme);
            } else if (SettingsPrefs.theme.equals("VioletTheme")) {
                setTheme(R.style.VioletTheme);
            }
        }
        setContentView(R.layout.activity_statistics);
        //make the screen always ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();
        //refresh after each second
        refreshTask.run();
        initGestures();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //////////////////disabling buttons
    //disable button from the activity
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // HOME and MENU are consumed without action. BACK finishes the activity and sets
        // finishing, so pending refreshes stop changing the views.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                System.out.println("KEYCODE_HOME");
                return true;
            case KeyEvent.KEYCODE_MENU:
                System.out.println("KEYCODE_MENU");
                return true;
            case KeyEvent.KEYCODE_BACK:
                finish();
                finishing = true;
                return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Refreshes keep being posted but do nothing until onResume clears the flag.
        finishing = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Allows refreshes again and keeps the screen on after returning to the screen.
        finishing = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
