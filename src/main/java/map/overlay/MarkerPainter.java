/*
 * Draws a round, labelled marker bitmap and adds it to a Google map. The constructor sets up the
 * paints and immediately places one red F marker at the given position. The marker is added but
 * not kept, so nothing here can move or remove it later.
 */
package map.overlay;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class MarkerPainter {

    private Paint strokePaint;
    private Paint redPaint;
    private Paint bluePaint;
    private Paint textPaint;
    private float density;

    public MarkerPainter(GoogleMap map, LatLng position, float density) {
        this.density = density;

        bluePaint = new Paint();
        bluePaint.setColor(Color.BLUE);

        redPaint = new Paint();
        redPaint.setColor(Color.RED);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize((int) (40.0f * density));
        textPaint.setTextAlign(Paint.Align.CENTER);

        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth((int) (4.0f * density));
        strokePaint.setStyle(Paint.Style.STROKE);


        drawMarker(map, position, 0, "Finish", false);

    }

    public void drawMarker(GoogleMap map, LatLng position, int index, String label, boolean railroad) {

        if (map == null) return;

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        // The bitmap, circle, stroke and text sizes all scale with density: at density 2 the
        // bitmap is 400 px square and the circle radius is 80 px.
        Bitmap bmp = Bitmap.createBitmap((int) (200.0f * density), (int) (200.0f * density), conf);
        Canvas canvas = new Canvas(bmp);

        String text = String.valueOf(index);
        // Index 0 draws a red circle with F when label is the "Finish" literal, as the constructor
        // passes it, and S otherwise; other indexes draw a blue circle with the number.
        if (index == 0) {
            canvas.drawCircle((int) (100f * density), (int) (100f * density), (int) (40f * density), redPaint);
            text = label == "Finish" ? "F" : "S";
        } else {
            canvas.drawCircle((int) (100f * density), (int) (100f * density), (int) (40f * density), bluePaint);
        }
        canvas.drawCircle((int) (100f * density), (int) (100f * density), (int) (40f * density), strokePaint);

        // ascent is negative, so subtracting half of descent + ascent moves the baseline down to
        // centre the glyphs: ascent -30 and descent 8 put it at 100 + 11 = 111 in a 200 px bitmap.
        canvas.drawText(text, canvas.getWidth() / 2, (int) ((canvas.getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2)), textPaint);

        MarkerOptions options = new MarkerOptions().position(position)
                .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                .anchor(0.5f, 0.5f)
                .zIndex(50f)
                .title(label);

        map.addMarker(options);
    }



}
