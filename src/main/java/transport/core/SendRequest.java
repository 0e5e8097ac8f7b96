/*
 * Carries one event toward scheduling, together with the context, name, transformer and encoding
 * of the sender that took it. Builder fills the fields, and getPayload runs the transformer on the
 * event's payload to get the bytes. The fields are raw types, so mismatched transformer and
 * payload types only fail when getPayload runs.
 */
package transport.core;

import transport.Encoding;
import transport.Event;
import transport.Transformer;

/**
 * One event on its way to the scheduler, with the context, name, encoding and transformer of the
 * sender that took it.
 */
public final class SendRequest {

    public final TransportContext transportContext;
    public final String transportName;
    public final Event event;
    public final Transformer transformer;
    public final Encoding encoding;

    public SendRequest(TransportContext transportContext, String transportName, Event event,
            Transformer transformer, Encoding encoding) {
        this.transportContext = transportContext;
        this.transportName = transportName;
        this.event = event;
        this.transformer = transformer;
        this.encoding = encoding;
    }

    public static Builder builder() {
        return new Builder();
    }

    public TransportContext getTransportContext() {
        return transportContext;
    }

    public String getTransportName() {
        return transportName;
    }

    public Event getEvent() {
        return event;
    }

    public Encoding getEncoding() {
        return encoding;
    }

    /**
     * The event's payload through the transformer, in the sender's encoding.
     */
    public byte[] getPayload() {
        // Runs the transformer again on every call; nothing is cached. A result that is not a
        // byte[] throws ClassCastException here, and a null transformer or event throws
        // NullPointerException.
        return (byte[]) transformer.apply(event.getPayload());
    }

    public static final class Builder {

        public TransportContext transportContext;
        public String transportName;
        public Event event;
        public Transformer transformer;
        /**
         * getPayload does not read this encoding; the transformer alone decides the bytes.
         */
        public Encoding encoding;

        public Builder setTransportContext(TransportContext transportContext) {
            this.transportContext = transportContext;
            return this;
        }

        public Builder setTransportName(String transportName) {
            this.transportName = transportName;
            return this;
        }

        public Builder setEvent(Event event) {
            this.event = event;
            return this;
        }

        public Builder setTransformer(Transformer transformer) {
            this.transformer = transformer;
            return this;
        }

        public Builder setEncoding(Encoding encoding) {
            this.encoding = encoding;
            return this;
        }

        /**
         * Checks nothing, so unset fields reach the request as null.
         */
        public SendRequest build() {
            return new SendRequest(transportContext, transportName, event, transformer, encoding);
        }
    }
}
