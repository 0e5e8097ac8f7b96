/*
 * Builds one runtime over a new in-memory EventStore from five parts: the two clocks, a Scheduler
 * over that store, an Uploader and an empty work initializer. Each part is wrapped as a Dagger
 * InstanceFactory provider and passed to TransportRuntimeFactory. Builder must be given a non-null
 * Context before build.
 */
package transport.core;

import android.content.Context;
import android.os.SystemClock;

import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import persistence.EventStore;
import scheduling.Scheduler;
import time.Clock;
import upload.Uploader;
import upload.WorkInitializer;

/**
 * Holds one event store and the runtime built on it. The wall clock is the system time, the
 * uptime clock the time since boot.
 */
public final class TransportRuntimeComponentImpl extends TransportRuntimeComponent {

    public final EventStore eventStore;
    public final TransportRuntime transportRuntime;

    private TransportRuntimeComponentImpl(Context applicationContext) {
        eventStore = new EventStore();
        // The wall clock reads System.currentTimeMillis. The uptime clock reads
        // SystemClock.elapsedRealtime, which counts from boot, includes sleep and is not moved by
        // changes to the system time.
        Clock wallClock = System::currentTimeMillis;
        Clock uptimeClock = SystemClock::elapsedRealtime;
        // The store lives in memory only, so no work is left from before a start.
        WorkInitializer workInitializer = () -> { };
        transportRuntime = TransportRuntimeFactory.create(
                InstanceFactory.create(wallClock),
                InstanceFactory.create(uptimeClock),
                InstanceFactory.create(new Scheduler(eventStore)),
                InstanceFactory.create(new Uploader()),
                InstanceFactory.create(workInitializer)).get();
    }

    public static TransportRuntimeComponent.RuntimeBuilder builder() {
        return new Builder();
    }

    @Override
    public TransportRuntime getTransportRuntime() {
        return transportRuntime;
    }

    @Override
    public EventStore getEventStore() {
        // This is the same store the Scheduler writes to.
        return eventStore;
    }

    public static final class Builder implements TransportRuntimeComponent.RuntimeBuilder {

        public Context applicationContext;

        @Override
        public Builder setApplicationContext(Context context) {
            // A null context throws NullPointerException here, when it is set.
            this.applicationContext = Preconditions.checkNotNull(context);
            return this;
        }

        @Override
        public TransportRuntimeComponent build() {
            // Throws IllegalStateException when build runs before setApplicationContext.
            Preconditions.checkBuilderRequirement(applicationContext, Context.class);
            return new TransportRuntimeComponentImpl(applicationContext);
        }
    }
}
