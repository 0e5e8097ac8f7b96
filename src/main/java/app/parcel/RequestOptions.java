package app.parcel;

/**
 * Options of an {@link ApiRequest}; the request does not read them.
 */
public final class RequestOptions {
}
