package fm.qingting.log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

/**
 * Room refuses the main thread, and a Robolectric test runs on it: the database is read from a
 * worker thread.
 */
public class TestThreads {
    /** Checks the condition on a worker thread every 50 ms, for 20 s at the most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !onWorker(condition); i++) {
            Thread.sleep(50);
        }
        if (!onWorker(condition)) {
            throw new AssertionError("condition not met in time");
        }
    }

    public static <T> T onWorker(Callable<T> work) throws Exception {
        try {
            return Executors.newSingleThreadExecutor().submit(work).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }
}
