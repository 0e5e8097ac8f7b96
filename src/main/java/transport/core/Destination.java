package transport.core;

/**
 * Where events go: a backend name and optional extras.
 */
public interface Destination {
    String getName();

    byte[] getExtras();
}
