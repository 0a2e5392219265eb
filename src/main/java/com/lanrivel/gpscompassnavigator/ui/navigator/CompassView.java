/*
 * Draws a compass as stacked bitmap layers (dial, shadow, one of two needles, sun and moon), each
 * rotated about the view centre, plus a yellow arc. The constructor loads the layers through
 * initBitmaps, and the first onDraw scales them to the canvas width. updateRotations and setArc
 * supply angles that onDraw turns into rotation matrices. Static flags in SettingsPrefs and
 * NavigationFlags, with the simple, sun, moon and sun path setters, decide which layers are drawn.
 * Both Paints are static, so their stroke width and dither are shared by every instance.
 */
package com.lanrivel.gpscompassnavigator.ui.navigator;

import app.compass.SettingsPrefs;
import app.navigation.NavigationFlags;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lanrivel.gpscompassnavigator.R;

public class CompassView extends View
{
    /**
     * Set on the first draw: centerX and centerY are half the scaled bitmap size and are the pivot
     * of every rotation, while dialWidth and dialHeight keep the dial's size from before scaling.
     */
    int centerX, centerY, halfSize, originX, marginX, originY, dialWidth, dialHeight;

    private Context context;
    private static final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Matrix dialMatrix, needleMatrix, sunMatrix, moonMatrix, shadowMatrix;

    private Bitmap dialBitmap, needleBitmap, nonFixNeedleBitmap, sunBitmap, moonBitmap, shadowBitmap;
    private int viewWidth = 0, viewHeight = 0;
    private float heading, needleAngle, sunAngle, moonAngle, shadowAngle, arcStartAngle, arcEndAngle;
    private boolean showArc = false;
    /**
     * Starts at -10, so the first updateRotations call redraws unless the whole part of its needle
     * angle is also -10.
     */
    private float lastNeedleAngle = -10;
    private boolean sizeInitialized = false;
    final RectF arcRect = new RectF();
    float arcInset = 1;
    private boolean sunVisible = false;
    private boolean moonVisible = false;
    private boolean simpleMode = false;
    private boolean showSunPath = false;

    public CompassView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context=context;
        initBitmaps();
    }

    public static Bitmap loadBitmap(Context context, int id, boolean dial)
    {
        Drawable drawable = ContextCompat.getDrawable(context, id);
        Bitmap newBitmap;
        if (dial)
            newBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        else
            newBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return newBitmap;
    }

    /**
     * SRC_IN keeps the source alpha and replaces every colour with the given one, giving a
     * one-colour silhouette of the same size in a new bitmap.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int color)
    {
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        canvasResult.drawBitmap(bitmap, 0, 0, paint);
        return bitmapResult;
    }

    /**
     * Once recycled, the bitmaps can't be drawn until initBitmaps loads them again, which also
     * makes the next onDraw rescale them.
     */
    public void recycleBitmaps()
    {
        dialBitmap.recycle();
        needleBitmap.recycle();
        nonFixNeedleBitmap.recycle();
        sunBitmap.recycle();
        moonBitmap.recycle();
        shadowBitmap.recycle();
    }

    public void initBitmaps()
    {
        bitmapPaint.setDither(true);
        dialMatrix = new Matrix();
        needleMatrix = new Matrix();
        sunMatrix = new Matrix();
        moonMatrix = new Matrix();
        shadowMatrix = new Matrix();

        // Loaded at intrinsic size here. The next onDraw rescales each one to the canvas width.
        sizeInitialized = false;
        dialBitmap = loadBitmap(context, R.drawable.compass_dial, true);
        needleBitmap = loadBitmap(context, R.drawable.compass_needle, false);
        nonFixNeedleBitmap = loadBitmap(context, R.drawable.compass_needle_nonfix, false);
        sunBitmap = loadBitmap(context, R.drawable.sun, false);
        moonBitmap = loadBitmap(context, R.drawable.moon, false);
        shadowBitmap = loadBitmap(context, R.drawable.compass_shadow, false);

        arcPaint.setColor(Color.YELLOW);
        arcPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The needle, sun, moon and shadow angles are all offsets from the heading: with h=30 and n=45
     * the needle turns 75 degrees. A redraw is requested only when the whole-degree part of the
     * needle angle changes. Going from 75.2 to 75.9 waits, while 75.9 to 76.1 redraws. The other
     * angles show at the next redraw.
     */
    public void updateRotations(float h, float n, float sunA, float moonA, float sh)
    {
        needleAngle = h + n;
        heading = h;
        sunAngle = h + sunA;
        moonAngle = h + moonA;
        shadowAngle = h + sh;

        if ((int) needleAngle != (int) lastNeedleAngle)
        {
            invalidate();
            lastNeedleAngle = needleAngle;
        }
    }

    public void setArc(float startAngle, float endAngle, boolean show, int fs)
    {
        arcStartAngle = startAngle;
        arcEndAngle = endAngle;
        showArc = show;
        // Integer division: an fs of 1080 gives a width of 9, and any fs below 110 gives 0, which
        // Android draws as a hairline.
        arcPaint.setStrokeWidth(fs / 110);
        // Each call re-tints the current sun bitmap, yellow while the arc shows and light grey
        // otherwise, keeping its current size.
        if (showArc)
            sunBitmap = tintBitmap(sunBitmap, Color.YELLOW);
        else
            sunBitmap = tintBitmap(sunBitmap, Color.rgb(221, 221, 221));
        invalidate();
    }

    @Override
    public boolean hasOverlappingRendering()
    {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Runs on the first draw after initBitmaps. Every layer is scaled to a canvas-width square,
        // so non-square drawables are stretched, and later size changes keep this size.
        if (!sizeInitialized)
        {
            dialWidth = dialBitmap.getWidth();
            dialHeight = dialBitmap.getHeight();

            //scale compass parts
            int newSize = canvas.getWidth();
            dialBitmap = Bitmap.createScaledBitmap(dialBitmap, newSize, newSize, true);
            needleBitmap = Bitmap.createScaledBitmap(needleBitmap, newSize, newSize, true);
            nonFixNeedleBitmap = Bitmap.createScaledBitmap(nonFixNeedleBitmap, newSize, newSize, true);
            sunBitmap = Bitmap.createScaledBitmap(sunBitmap, newSize, newSize, true);
            moonBitmap = Bitmap.createScaledBitmap(moonBitmap, newSize, newSize, true);
            shadowBitmap = Bitmap.createScaledBitmap(shadowBitmap, newSize, newSize, true);

            sizeInitialized = true;
            centerX = dialBitmap.getWidth() / 2;
            centerY = dialBitmap.getHeight() / 2;
            // halfSize comes from the measured view width, not from the canvas, so marginX is 0
            // when the two widths match.
            halfSize = viewWidth / 2;
            originX = 0;
            marginX = halfSize - centerX;
            originY = 0;
        }

        dialMatrix.setRotate(heading, centerX, centerY);
        needleMatrix.setRotate(needleAngle, centerX, centerY);

        // The sun and moon matrices are refreshed only under this condition. When it fails, they
        // keep their last rotation.
        if (((SettingsPrefs.showSunAndMoon) && (!simpleMode)) || (showSunPath) || (SettingsPrefs.showSunPath))
        {
            if (sunVisible || (showArc))
                sunMatrix.setRotate(sunAngle, centerX, centerY);

            if (moonVisible)
                moonMatrix.setRotate(moonAngle, centerX, centerY);
        }

        if (!(SettingsPrefs.declinationCorrection) && (!simpleMode))
            shadowMatrix.setRotate(shadowAngle, centerX, centerY);

        if (!simpleMode)
        {
            canvas.drawBitmap(dialBitmap, dialMatrix, bitmapPaint);

            if (!(SettingsPrefs.declinationCorrection) && (!simpleMode))
                canvas.drawBitmap(shadowBitmap, shadowMatrix, bitmapPaint);
        }

        // mode 0 selects the compass_needle_nonfix drawable. Any other value selects
        // compass_needle.
        if (NavigationFlags.mode != 0)
            canvas.drawBitmap(needleBitmap, needleMatrix, bitmapPaint);
        else
            canvas.drawBitmap(nonFixNeedleBitmap, needleMatrix, bitmapPaint);

        // The arc alone makes the sun draw even while sunVisible is false. In simple mode, no sun,
        // moon or arc is drawn.
        if (((SettingsPrefs.showSunAndMoon) || (showArc)) && (!simpleMode))
        {
            if ((sunVisible) || (showArc))
                canvas.drawBitmap(sunBitmap, sunMatrix, bitmapPaint);

            if (moonVisible)
                canvas.drawBitmap(moonBitmap, moonMatrix, bitmapPaint);

            if (showArc)
            {
                // For a 480 px canvas, centerX is 240, the inset is 50 and the arc's square runs
                // from 50 to 430.
                arcInset = (float) (centerX / 4.8);
                arcRect.set(arcInset, arcInset, (centerX * 2 - arcInset), (centerY * 2 - arcInset));
                // Canvas angles start at three o'clock and grow clockwise. Subtracting 90 moves 0
                // to twelve o'clock, and adding the heading turns the arc with the dial. With
                // start 90, end 270 and heading 0, the arc starts at three o'clock and sweeps 180
                // degrees clockwise.
                canvas.drawArc(arcRect, arcStartAngle - 90 + heading, arcEndAngle - arcStartAngle, false, arcPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are taken whatever their mode, and viewWidth then feeds halfSize on the
        // first draw.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    /**
     * The setters only store flags. The change shows at the next redraw that updateRotations or
     * setArc requests.
     */
    public void setMoonVisibility(boolean value)
    {
        moonVisible = value;
    }

    public void setShowSunPath(boolean value)
    {
        showSunPath = value;
    }
    
    public void setSimple(boolean value)
    {
        simpleMode = value;
    }

    public void setSunVisibility(boolean value)
    {
        sunVisible = value;
    }
}
