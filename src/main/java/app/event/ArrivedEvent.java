package app.event;

/**
 * Posted on the EventBus when the navigation target is reached.
 */
public class ArrivedEvent {
}
