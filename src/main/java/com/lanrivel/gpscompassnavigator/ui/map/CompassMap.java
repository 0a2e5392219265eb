/*
 * A custom view that draws a round dial carrying N, E, S and W letters, turned opposite to the
 * value given to rotateCompass, with the rounded azimuth text upright at the centre. Each setter
 * stores its value and calls invalidate, so onDraw repaints from the stored fields. The view is a
 * square of 240 or 120 dp, re-read from the shared SettingsPrefs flag whenever the view is
 * attached or the flag is toggled. Toggling also saves the flag to preferences.
 */
package com.lanrivel.gpscompassnavigator.ui.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.compass.SettingsPrefs;

/**
 * The compass drawn over the map: a dial with the four cardinal marks, turned with the map, and
 * the azimuth in its centre. Big or small as SettingsPrefs.bigCompassEnabled says.
 */
public class CompassMap extends View {
    private static final String[] CARDINALS = {"N", "E", "S", "W"};

    private final Paint dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float compassRotation = 0;
    private String azimuthText = "";
    private boolean markersHighlighted = false;

    public CompassMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the dial and the centre text get fixed colours here; the mark colour is chosen per
        // letter in onDraw.
        dialPaint.setColor(0xCC263238);
        markPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
    }

    /** The map turns by the azimuth, so the dial turns back by it to keep pointing north. */
    public void rotateCompass(float azimuth) {
        compassRotation = azimuth;
        invalidate();
    }

    public void setAzimuthText(float azimuth) {
        // The value is rounded before the modulo, so 359.6 becomes 360 and shows as "0°". Java's %
        // keeps the sign, so -10 would show as "-10°".
        azimuthText = Math.round(azimuth) % 360 + "°";
        invalidate();
    }

    public void toggleBigCompass() {
        SettingsPrefs.bigCompassEnabled = !SettingsPrefs.bigCompassEnabled;
        // The static field changes at once, so code reading it sees the new size immediately,
        // while apply writes the preference in the background.
        SettingsPrefs.prefs.edit().putBoolean("bigCompassEnabled", SettingsPrefs.bigCompassEnabled).apply();
        updateVisibility();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateVisibility();
    }

    /** Shows the compass at the size the setting asks for. */
    public void updateVisibility() {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Density converts dp to pixels: at density 2.0 the big dial is 480 px square and the
        // small one 240 px. The view must already have layout params here, which it does once
        // attached.
        params.width = params.height = (int) (getResources().getDisplayMetrics().density * (SettingsPrefs.bigCompassEnabled ? 240 : 120));
        setLayoutParams(params);
        setVisibility(VISIBLE);
    }

    /** Marks north in red, the other cardinal points in white. */
    public void highlightMarkers() {
        markersHighlighted = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is the shorter half-side, so the dial fits a view that is not square, and
        // both text sizes scale with it.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy);
        markPaint.setTextSize(radius / 3);
        textPaint.setTextSize(radius / 3.5f);
        canvas.drawCircle(cx, cy, radius, dialPaint);
        canvas.save();
        canvas.rotate(-compassRotation, cx, cy);
        // Each letter is drawn at the top, 0.6 of the radius from the centre, and then the canvas
        // turns 90° clockwise. This places N, E, S and W in clockwise order.
        for (int i = 0; i < CARDINALS.length; i++) {
            // Until highlightMarkers is called all four letters are light grey; after it, index 0
            // (N) is red and the rest are white.
            markPaint.setColor(!markersHighlighted ? Color.LTGRAY : i == 0 ? Color.RED : Color.WHITE);
            canvas.drawText(CARDINALS[i], cx, cy - radius * 0.6f, markPaint);
            canvas.rotate(90, cx, cy);
        }
        // The rotation is undone before the centre text is drawn, so the azimuth stays upright.
        canvas.restore();
        // The baseline is lowered by a third of the text size to roughly centre the digits
        // vertically.
        canvas.drawText(azimuthText, cx, cy + textPaint.getTextSize() / 3, textPaint);
    }
}
