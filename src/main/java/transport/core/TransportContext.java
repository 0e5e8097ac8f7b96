package transport.core;

import java.util.Arrays;
import java.util.Objects;

/**
 * A destination's name and extras, with the priority of the events sent to it. Equal when all
 * three are, so events of one destination and priority are kept together.
 */
public final class TransportContext {

    public final String name;
    public final byte[] extras;
    public final int priority;

    public TransportContext(String name, byte[] extras, int priority) {
        this.name = name;
        this.extras = extras;
        this.priority = priority;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public byte[] getExtras() {
        return extras;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Returns a copy of this context with the given priority.
     */
    public TransportContext withPriority(int priority) {
        return new TransportContext(name, extras, priority);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TransportContext)) {
            return false;
        }
        TransportContext other = (TransportContext) o;
        return Objects.equals(name, other.name) && Arrays.equals(extras, other.extras)
                && priority == other.priority;
    }

    @Override
    public int hashCode() {
        return (Objects.hashCode(name) * 31 + Arrays.hashCode(extras)) * 31 + priority;
    }

    public static final class Builder {

        public String name;
        public byte[] extras;
        public int priority;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setExtras(byte[] extras) {
            this.extras = extras;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public TransportContext build() {
            return new TransportContext(name, extras, priority);
        }
    }
}
