/*
 * An animation that begins on start() and reports to a hellocharts ChartAnimationListener.
 */
package chart.animation;

import lecho.lib.hellocharts.animation.ChartAnimationListener;

public interface FractionAnimation {

    void start();

    void setListener(ChartAnimationListener listener);
}
