/*
 * Implements Listener with empty callbacks, so update and stop events are ignored.
 */
package app.listener;

import event.Event;

public class DefaultListener implements Listener {

	@Override
	public void onUpdate(int tCurrent, int tTotal, Event event) {

	};

	@Override
	public void onStop() {
		// nothing
	}

}
