package transport;

/**
 * Turns an event's payload into the bytes of the transport's encoding.
 */
public interface Transformer<T, U> {
    U apply(T input);
}
