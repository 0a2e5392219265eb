package app.event;

/**
 * Posted on the EventBus when text-to-speech finished an utterance.
 */
public class SpeechDoneEvent {
}
