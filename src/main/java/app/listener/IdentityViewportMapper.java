/*
 * A ViewportMapper whose onViewportChanged does nothing, so every viewport passes through
 * unchanged.
 */
package app.listener;

import lecho.lib.hellocharts.model.Viewport;

/**
 * Leaves the viewport as it is.
 */
public class IdentityViewportMapper implements ViewportMapper {

	@Override
	public void onViewportChanged(Viewport viewport) {
	}

}
