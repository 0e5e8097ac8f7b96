package transport.core;

import transport.ScheduleCallback;

/**
 * Receives fully built send requests together with the callback the sender was given.
 */
public interface EventDispatcher {
    void dispatch(SendRequest request, ScheduleCallback callback);
}
