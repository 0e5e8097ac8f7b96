package time;

/**
 * A source of milliseconds.
 */
public interface Clock {
    long getTime();
}
