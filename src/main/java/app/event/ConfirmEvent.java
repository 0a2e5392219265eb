package app.event;

/**
 * Posted on the EventBus when the user asks to save the recorded path as a track.
 */
public class ConfirmEvent {
}
