/*
 * Extends Callbacks with onUpdate, which receives current and total counts and an Event.
 */
package app.listener;

import event.Event;

public interface Listener extends Callbacks {

	public void onUpdate(int tCurrent, int tTotal, Event event);

}
