package app.callback;

/**
 * Maps an object to an int.
 */
public interface ObjectToIntMapper {

    /**
     * The result is a primitive int, so it is not boxed.
     */
    int applyAsInt(Object objectValue);
}
