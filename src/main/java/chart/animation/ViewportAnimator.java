/*
 * Animates the chart's current viewport from one rectangle to another over 300 ms by moving each
 * edge linearly. animateTo records the two end rectangles and starts the ValueAnimator, which
 * calls back into this object. Every frame sets an in-between viewport on the ChartView. The end
 * callback sets the exact end viewport and then notifies the ChartAnimationListener. Android's
 * ValueAnimator also fires onAnimationEnd after a cancel during a run, so cancel() still leaves
 * the chart on endViewport.
 */
package chart.animation;

import chart.ChartView;
import lecho.lib.hellocharts.animation.ChartAnimationListener;
import lecho.lib.hellocharts.animation.DummyChartAnimationListener;
import lecho.lib.hellocharts.model.Viewport;

import android.animation.Animator;
import android.animation.ValueAnimator;

public class ViewportAnimator implements ViewportAnimation, Animator.AnimatorListener,
        ValueAnimator.AnimatorUpdateListener {

    private final ChartView chartView;
    private ValueAnimator animator;
    private Viewport startViewport = new Viewport();
    private Viewport endViewport = new Viewport();
    /**
     * Reused for every frame instead of allocating a new Viewport on each update.
     */
    private Viewport tempViewport = new Viewport();
    private ChartAnimationListener listener = new DummyChartAnimationListener();

    public ViewportAnimator(ChartView chartView) {
        this.chartView = chartView;
        this.animator = ValueAnimator.ofFloat(0, 1);
        this.animator.addListener(this);
        this.animator.addUpdateListener(this);
        this.animator.setDuration(300L);
    }

    @Override
    public void setListener(ChartAnimationListener listener) {
        if (listener == null) {
            this.listener = new DummyChartAnimationListener();
        } else {
            this.listener = listener;
        }
    }

    @Override
    public void cancel() {
        this.animator.cancel();
    }

    @Override
    public void animateTo(final Viewport start, final Viewport end) {

        // The animator fills its own Viewport objects from the arguments rather than holding the
        // arguments themselves.
        this.startViewport.set(start);
        this.endViewport.set(end);

        animator.setDuration(300L);
        this.animator.start();

    }

    @Override
    public void onAnimationStart(Animator animation) {
        this.listener.onAnimationStarted();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.chartView.setCurrentViewport(endViewport);
        this.listener.onAnimationFinished();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        final float scale = animation.getAnimatedFraction();

        // Each edge is start + (end - start) * fraction; with left going from 0 to 10, a fraction
        // of 0.25 gives 2.5.
        final float newLeft =
                startViewport.left + (endViewport.left - startViewport.left) * scale;
        final float newTop =
                startViewport.top + (endViewport.top - startViewport.top) * scale;
        final float newRight =
                startViewport.right + (endViewport.right - startViewport.right) * scale;
        final float newBottom =
                startViewport.bottom + (endViewport.bottom - startViewport.bottom) * scale;
        tempViewport.set(newLeft, newTop, newRight, newBottom);

        this.chartView.setCurrentViewport(tempViewport);
    }
}
