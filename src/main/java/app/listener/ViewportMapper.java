/*
 * A single-method callback that receives each new hellocharts Viewport as it is set.
 */
package app.listener;

import lecho.lib.hellocharts.model.Viewport;

/**
 * Told of every viewport that ChartViewport sets.
 */
public interface ViewportMapper {

	public void onViewportChanged(Viewport viewport);

}
