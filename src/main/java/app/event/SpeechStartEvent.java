package app.event;

/**
 * Posted on the EventBus when text-to-speech started an utterance.
 */
public class SpeechStartEvent {
}
