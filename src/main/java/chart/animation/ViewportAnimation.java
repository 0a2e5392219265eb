/*
 * Moves the chart from a start viewport to an end viewport; cancel stops the move, and a
 * ChartAnimationListener is told of it.
 */
package chart.animation;

import lecho.lib.hellocharts.animation.ChartAnimationListener;
import lecho.lib.hellocharts.model.Viewport;

public interface ViewportAnimation {

    void cancel();

    void animateTo(Viewport start, Viewport end);

    void setListener(ChartAnimationListener listener);
}
