package imaging;

/**
 * Settings of the grey conversion: how a pixel's grey level is computed, and the threshold the
 * processor binarises that level at.
 */
public class GreyConfig {

    /**
     * How the grey level of an RGB pixel is computed.
     */
    public enum Method {
        /** The average of the red, green and blue channels. */
        AVG
    }

    private final int threshold;
    private final Method method;

    public GreyConfig(int threshold, Method method) {
        this.threshold = threshold;
        this.method = method;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Method getMethod() {
        return method;
    }

    public static class Builder {
        private int threshold;
        private Method method = Method.AVG;

        public Builder threshold(int threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder method(Method method) {
            this.method = method;
            return this;
        }

        public GreyConfig build() {
            return new GreyConfig(threshold, method);
        }
    }
}
