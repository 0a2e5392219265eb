/*
 * Interface with a single onStop callback for its implementer to act on.
 */
package app.listener;

public interface Callbacks {

	public void onStop();

}
