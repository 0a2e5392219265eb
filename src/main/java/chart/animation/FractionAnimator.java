/*
 * Drives a 300 ms animation of a fraction from 0 to 1 and passes each frame's fraction to the
 * ChartView through onDataAnimationUpdate. The class registers itself as both the lifecycle
 * listener and the update listener of its own ValueAnimator, so Android calls back into it. When
 * the animation ends it tells the chart first and the external ChartAnimationListener second. The
 * cancel and repeat callbacks do nothing here.
 */
package chart.animation;

import chart.ChartView;
import lecho.lib.hellocharts.animation.ChartAnimationListener;
import lecho.lib.hellocharts.animation.DummyChartAnimationListener;

import android.animation.Animator;
import android.animation.ValueAnimator;

public class FractionAnimator implements FractionAnimation, Animator.AnimatorListener,
        ValueAnimator.AnimatorUpdateListener {

    private final ChartView chartView;
    private ValueAnimator animator;
    /**
     * Starts as a no-op listener so the callbacks can call it without null checks; setListener
     * puts one back when given null.
     */
    private ChartAnimationListener listener = new DummyChartAnimationListener();

    public FractionAnimator(ChartView chartView) {
        this.chartView = chartView;
        this.animator = ValueAnimator.ofFloat(0, 1);
        this.animator.addListener(this);
        this.animator.addUpdateListener(this);
    }

    @Override
    public void start() {
        animator.setDuration(300L);
        this.animator.start();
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
    public void onAnimationStart(Animator animation) {
        this.listener.onAnimationStarted();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.chartView.onDataAnimationFinished();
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
        this.chartView.onDataAnimationUpdate(animation.getAnimatedFraction());
    }
}
