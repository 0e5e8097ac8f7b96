package upload;

/**
 * The runtime's uploader. Events stay in the in-memory EventStore; none is sent anywhere.
 */
public final class Uploader {
}
