package transport.core;

import transport.Encoding;
import transport.Event;
import transport.ScheduleCallback;
import transport.Transformer;
import transport.Transport;

/**
 * Wraps each event with this sender's fixed context, name, encoding and transformer before handing
 * it to the dispatcher.
 */
public final class EventSender implements Transport {

    public final TransportContext transportContext;
    public final String name;
    public final Encoding encoding;
    public final Transformer transformer;
    public final EventDispatcher dispatcher;

    public EventSender(TransportContext transportContext, String name,
                Encoding encoding, Transformer transformer, EventDispatcher dispatcher) {
        this.transportContext = transportContext;
        this.name = name;
        this.encoding = encoding;
        this.transformer = transformer;
        this.dispatcher = dispatcher;
    }

    // Scheduling outcomes are ignored.
    public static void ignoreResult(Exception e) {}

    @Override
    public void publish(Event event) {
        // Publish takes no handler from the caller, so any scheduling failure is dropped here.
        send(event, NoOpErrorHandler.getInstance());
    }

    public void send(Event event, ScheduleCallback errorHandler) {
        // The error handler is passed through unchanged. When and how it is called is up to the
        // dispatcher.
        dispatcher.dispatch(
                SendRequest.builder()
                        .setTransportContext(transportContext)
                        .setEvent(event)
                        .setTransportName(name)
                        .setTransformer(transformer)
                        .setEncoding(encoding)
                        .build(),
                errorHandler);
    }
}
