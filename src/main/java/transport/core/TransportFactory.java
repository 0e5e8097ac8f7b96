package transport.core;

import java.util.Set;

import transport.Encoding;
import transport.Transformer;
import transport.Transport;
import transport.TransportCreator;

/**
 * Creates senders bound to one destination context. Only encodings in the supported set are
 * accepted.
 */
public final class TransportFactory implements TransportCreator {

    public final EventDispatcher dispatcher;
    public final Set<Encoding> supportedEncodings;
    public final TransportContext transportContext;

    public TransportFactory(
            Set<Encoding> supportedEncodings, TransportContext transportContext, EventDispatcher dispatcher) {
        this.supportedEncodings = supportedEncodings;
        this.transportContext = transportContext;
        this.dispatcher = dispatcher;
    }

    @Override
    public Transport createTransport(String name, Class clazz, Encoding encoding, Transformer
            transformer) {
        // An unsupported encoding fails when the sender is created rather than at publish, so a
        // sender never holds an encoding the destination lacks.
        if (supportedEncodings.contains(encoding)) {
            return new EventSender(transportContext, name, encoding, transformer, dispatcher);
        } else {
            throw new IllegalArgumentException(String.format("%s is not supported byt this factory. Supported encodings are: %s.", encoding, supportedEncodings));
        }
    }
}
