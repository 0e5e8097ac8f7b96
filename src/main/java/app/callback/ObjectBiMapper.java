package app.callback;

/**
 * Maps two objects to a result object.
 */
public interface ObjectBiMapper {

    /**
     * Both arguments are untyped; the caller sets the argument order and the result type.
     */
    Object apply(Object first, Object second);
}
