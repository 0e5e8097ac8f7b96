/*
 * Stores each event in the EventStore under its context, then calls the callback with null. If
 * persist throws, the exception reaches the caller and the callback is skipped.
 */
package scheduling;

import persistence.EventStore;
import transport.ScheduleCallback;
import transport.core.EventInternal;
import transport.core.TransportContext;

/**
 * Keeps each event in the store, then tells the callback.
 */
public final class Scheduler {

    public final EventStore eventStore;

    public Scheduler(EventStore eventStore) {
        this.eventStore = eventStore;
    }

    public void schedule(TransportContext transportContext, EventInternal event, ScheduleCallback callback) {
        eventStore.persist(transportContext, event);
        callback.onSchedule(null);
    }
}
