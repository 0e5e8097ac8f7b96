package transport.core;

import transport.ScheduleCallback;

/**
 * Stateless, so one shared instance serves every publish call.
 */
public final class NoOpErrorHandler implements ScheduleCallback {

    public static final NoOpErrorHandler instance = new NoOpErrorHandler();

    public static ScheduleCallback getInstance() {
        return instance;
    }

    @Override
    public void onSchedule(Exception e) {
        EventSender.ignoreResult(e);
    }
}
