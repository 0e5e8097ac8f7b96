package transport.core;

import dagger.internal.Factory;
import javax.inject.Provider;
import scheduling.Scheduler;
import time.Clock;
import upload.Uploader;
import upload.WorkInitializer;

/**
 * Every get() builds a new runtime, and each construction calls initialize on the supplied
 * WorkInitializer again.
 */
public final class TransportRuntimeFactory implements Factory {

    public final Provider wallClockProvider;
    public final Provider uptimeClockProvider;
    public final Provider schedulerProvider;
    public final Provider uploaderProvider;
    public final Provider workInitializerProvider;

    public TransportRuntimeFactory(
            Provider wallClockProvider,
            Provider uptimeClockProvider,
            Provider schedulerProvider,
            Provider uploaderProvider,
            Provider workInitializerProvider) {
        this.wallClockProvider = wallClockProvider;
        this.uptimeClockProvider = uptimeClockProvider;
        this.schedulerProvider = schedulerProvider;
        this.uploaderProvider = uploaderProvider;
        this.workInitializerProvider = workInitializerProvider;
    }

    public static TransportRuntimeFactory create(
            Provider wallClockProvider,
            Provider uptimeClockProvider,
            Provider schedulerProvider,
            Provider uploaderProvider,
            Provider workInitializerProvider) {
        return new TransportRuntimeFactory(
                wallClockProvider,
                uptimeClockProvider,
                schedulerProvider,
                uploaderProvider,
                workInitializerProvider);
    }

    public static TransportRuntime newInstance(
            Clock wallClock,
            Clock uptimeClock,
            Scheduler scheduler,
            Uploader uploader,
            WorkInitializer workInitializer) {
        return new TransportRuntime(
                wallClock, uptimeClock, scheduler, uploader, workInitializer);
    }

    @Override
    public TransportRuntime get() {
        // The providers are raw, so a provider of the wrong type fails here with a
        // ClassCastException. The argument order must follow newInstance. Both clocks share a
        // type, so swapping them still compiles but exchanges wall and uptime times.
        return newInstance(
                (Clock) wallClockProvider.get(),
                (Clock) uptimeClockProvider.get(),
                (Scheduler) schedulerProvider.get(),
                (Uploader) uploaderProvider.get(),
                (WorkInitializer) workInitializerProvider.get());
    }
}
