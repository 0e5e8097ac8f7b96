package transport;

/**
 * Creates named transports for one destination.
 */
public interface TransportCreator {
    Transport createTransport(String name, Class clazz, Encoding encoding, Transformer transformer);
}
