package event;

/**
 * What a Listener's onUpdate reports.
 */
public interface Event {
}
