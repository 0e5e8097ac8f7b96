package transport;

/**
 * An event to publish: an optional code, the payload before transformation and a priority.
 */
public final class Event<T> {

    public final Integer code;
    public final T payload;
    public final int priority;

    public Event(Integer code, T payload, int priority) {
        this.code = code;
        this.payload = payload;
        this.priority = priority;
    }

    public Integer getCode() {
        return code;
    }

    public T getPayload() {
        return payload;
    }

    public int getPriority() {
        return priority;
    }
}
