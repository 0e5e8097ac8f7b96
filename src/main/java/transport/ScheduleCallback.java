package transport;

/**
 * Told once an event is scheduled: with null on success, else with the failure.
 */
public interface ScheduleCallback {
    void onSchedule(Exception e);
}
