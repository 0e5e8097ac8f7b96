package transport.core;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

import persistence.EventStore;

/**
 * Closing the component closes the event store returned by getSchedulingConfig.
 */
public abstract class TransportRuntimeComponent implements Closeable {

    @Override
    public void close() throws IOException {
        getSchedulingConfig().close();
    }

    public abstract TransportRuntime getTransportRuntime();

    public abstract EventStore getSchedulingConfig();

    /**
     * Only the application context is set before build.
     */
    public interface RuntimeBuilder {
        RuntimeBuilder setApplicationContext(Context context);
        TransportRuntimeComponent build();
    }
}
