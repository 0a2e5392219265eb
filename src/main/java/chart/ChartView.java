/*
 * Animators report data progress as a scale, signal that it has ended, and set the visible
 * viewport.
 */
package chart;

import lecho.lib.hellocharts.model.Viewport;

/**
 * The chart that the animators drive.
 */
public interface ChartView {

    void onDataAnimationUpdate(float scale);

    void onDataAnimationFinished();

    void setCurrentViewport(Viewport viewport);
}
