/*
 * Lazily creates and hands out two process-wide single-thread executors, primary and secondary,
 * each wrapped so callers can submit or execute tasks. Each getter uses double-checked locking on
 * a volatile field, so concurrent first calls still create only one wrapper per field. Tasks sent
 * to the same wrapper run one at a time, in submission order.
 */
package app.printer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ExecutorHolder {
    public static final ExecutorHolder INSTANCE = new ExecutorHolder();


    public static volatile ExecutorWrapper primary;
    public static volatile ExecutorWrapper secondary;

    public static ExecutorWrapper getPrimary()
    {
        if(primary==null) {
            synchronized (ExecutorWrapper.class) {
                if(primary==null)
                {
                    primary = new ExecutorWrapper(INSTANCE, 1);
                }
            }
        }
        return primary;
    }

    public static ExecutorWrapper getSecondary()
    {
        if(secondary == null)
        {
            synchronized(ExecutorHolder.class)
            {
                if(secondary==null)
                {
                    secondary = new ExecutorWrapper(INSTANCE,1);
                }
            }
        }
        return secondary;
    }

    public static class ExecutorWrapper {
        public ExecutorHolder owner;
        public final ExecutorService executor;

        public ExecutorWrapper(ExecutorHolder owner,int count)
        {
            this.owner = owner;
            // A count of one or less, including zero or negatives, yields a single-thread
            // executor; larger counts give a fixed pool of that size.
            if(count<=1)executor = Executors.newSingleThreadExecutor();
            else executor = Executors.newFixedThreadPool(count);
        }

        public Future submit(Callable task)
        {
            return executor.submit(task);
        }

        public void execute(Runnable runnable)
        {
            executor.execute(runnable);
        }
    }
}
