package app.callback;

/**
 * Maps a long value to an object.
 */
public interface LongMapper {

    /**
     * The input is a primitive long, so callers do not box it.
     */
    Object apply(long longValue);
}
