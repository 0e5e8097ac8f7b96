package transport;

/**
 * Publishes events to the destination it was created for.
 */
public interface Transport {
    void publish(Event event);
}
