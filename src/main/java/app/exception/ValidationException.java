package app.exception;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Exception carrying an error code.
 */
public class ValidationException extends Exception {

    /**
     * Final and set only in the constructors, so getCode always returns the value given there.
     */
    public final int code;

    /**
     * Constructs ValidationException with the specified error message and error code.
     *
     * @param message
     *         The detail message; must not be empty.
     * @param code
     *         The error code.
     */
    public ValidationException(String message, int code) {
        // Both constructors run the same empty-message check before the code is stored.
        super(Preconditions.checkNotEmpty(message,
            "Provided message must not be empty."));
        this.code = code;
    }

    /**
     * It provides the error code of this exception.
     *
     * @return The error code of this exception.
     */
    public int getCode() {
        return code;
    }

    /**
     * Constructs a ValidationException with the specified detail message, error code
     * and cause.
     *
     * @param message
     *         The detail message; must not be empty.
     * @param code
     *         The error code.
     * @param cause
     *         The cause.
     */
    public ValidationException(String message, int code, Throwable cause) {
        super(Preconditions.checkNotEmpty(message,
            "Provided message must not be empty."), cause);
        this.code = code;
    }
}
