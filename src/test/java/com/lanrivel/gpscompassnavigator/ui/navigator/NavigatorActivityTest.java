package com.lanrivel.gpscompassnavigator.ui.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.widget.TextView;

import com.lanrivel.gpscompassnavigator.R;
import com.lanrivel.gpscompassnavigator.RunApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigatorActivityTest {

    @Test
    public void launcherOpensNavigatorAndAFixShowsItsCoordinates() {
        NavigatorActivity activity = (NavigatorActivity) RunApp.startApp(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.FOREGROUND_SERVICE_LOCATION);
        RunApp.feedFix(RunApp.fix(52.52, 13.405));
        assertEquals("52.52000, 13.40500", ((TextView) activity.findViewById(R.id.coordinatesText)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.accuracyText)).getText().toString().endsWith("5 m"));
    }
}
