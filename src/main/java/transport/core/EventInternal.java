/*
 * Holds one scheduled event's two timestamps, transport name, encoded payload and optional code as
 * final fields. Builder gathers them one setter at a time, and build copies them into a new
 * instance.
 */
package transport.core;

/**
 * An event as scheduled: send times from both clocks, the transport's name, the encoded payload
 * and the event's code.
 */
public final class EventInternal {

    public final long eventMillis;
    public final long uptimeMillis;
    public final String transportName;
    public final EncodedPayload encodedPayload;
    /**
     * May be null, since it is an Integer, like Event.code.
     */
    public final Integer code;

    public EventInternal(long eventMillis, long uptimeMillis, String transportName,
            EncodedPayload encodedPayload, Integer code) {
        this.eventMillis = eventMillis;
        this.uptimeMillis = uptimeMillis;
        this.transportName = transportName;
        this.encodedPayload = encodedPayload;
        this.code = code;
    }

    public static Builder builder() {
        return new Builder();
    }

    public long getEventMillis() {
        return eventMillis;
    }

    public long getUptimeMillis() {
        return uptimeMillis;
    }

    public String getTransportName() {
        return transportName;
    }

    public EncodedPayload getEncodedPayload() {
        return encodedPayload;
    }

    public Integer getCode() {
        return code;
    }

    public static final class Builder {

        /**
         * Unset fields stay at 0 or null because build checks nothing: an event built without
         * setEventMillis has eventMillis 0.
         */
        public long eventMillis;
        public long uptimeMillis;
        public String transportName;
        public EncodedPayload encodedPayload;
        public Integer code;

        public Builder setEventMillis(long eventMillis) {
            this.eventMillis = eventMillis;
            return this;
        }

        public Builder setUptimeMillis(long uptimeMillis) {
            this.uptimeMillis = uptimeMillis;
            return this;
        }

        public Builder setTransportName(String transportName) {
            this.transportName = transportName;
            return this;
        }

        public Builder setEncodedPayload(EncodedPayload encodedPayload) {
            this.encodedPayload = encodedPayload;
            return this;
        }

        public Builder setCode(Integer code) {
            this.code = code;
            return this;
        }

        /**
         * The builder keeps its values after build. Calling build again, or after another setter,
         * gives a further instance that refers to the same payload object.
         */
        public EventInternal build() {
            return new EventInternal(eventMillis, uptimeMillis, transportName, encodedPayload, code);
        }
    }
}
