package transport.core;

import java.util.Set;

import transport.Encoding;

/**
 * A destination that names the payload encodings it accepts.
 */
public interface EncodedDestination extends Destination {
    Set<Encoding> getSupportedEncodings();
}
