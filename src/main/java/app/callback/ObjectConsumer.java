package app.callback;

/**
 * Consumes two objects.
 */
public interface ObjectConsumer {

    /**
     * Both arguments are untyped, so the caller and the implementation must agree on their types
     * and order.
     */
    void accept(Object first, Object second);
}
