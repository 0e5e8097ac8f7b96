package transport.core;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

import persistence.EventStore;

/**
 * Closing the component closes the event store returned by getEventStore.
 */
public abstract class TransportRuntimeComponent implements Closeable {

    @Override
    public void close() throws IOException {
        getEventStore().close();
    }

    public abstract TransportRuntime getTransportRuntime();

    public abstract EventStore getEventStore();

    /**
     * Only the application context is set before build.
     */
    public interface RuntimeBuilder {
        RuntimeBuilder setApplicationContext(Context context);
        TransportRuntimeComponent build();
    }
}
