package upload;

import persistence.EventStore;

/**
 * Takes the events kept in the store to their destinations.
 */
public final class Uploader {

    public final EventStore eventStore;

    public Uploader(EventStore eventStore) {
        this.eventStore = eventStore;
    }
}
