package app.parcel;

/**
 * Listener of an {@link ApiRequest}; required when the request has a listener executor.
 */
public interface ApiListener {
}
