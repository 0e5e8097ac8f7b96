/*
 * Holds scheduled events in memory per TransportContext, in the order persist receives them.
 * loadBatch reads one context's list and close drops them all. The three methods lock the store,
 * so persist and loadBatch can be called from different threads.
 */
package persistence;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import transport.core.EventInternal;
import transport.core.TransportContext;

/**
 * Keeps scheduled events in memory, grouped by their transport context in arrival order.
 */
public final class EventStore implements Closeable {

    public final Map<TransportContext, List<EventInternal>> events = new LinkedHashMap<>();

    public synchronized void persist(TransportContext transportContext, EventInternal event) {
        List<EventInternal> batch = events.get(transportContext);
        if (batch == null) {
            batch = new ArrayList<>();
            events.put(transportContext, batch);
        }
        batch.add(event);
    }

    public synchronized List<EventInternal> loadBatch(TransportContext transportContext) {
        List<EventInternal> batch = events.get(transportContext);
        // Returns a copy, so later persists do not change the returned list. An unknown context
        // gives an empty list.
        return batch == null ? new ArrayList<>() : new ArrayList<>(batch);
    }

    /**
     * Drops every kept event.
     */
    @Override
    public synchronized void close() {
        events.clear();
    }
}
