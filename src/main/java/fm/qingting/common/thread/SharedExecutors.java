/*
 * Supplies two shared thread pools: a fixed pool sized to the processor count for computation, and
 * an IO pool that grows from 8 to 40 threads with no waiting queue. The IO pool's execute wraps
 * every task in TrackedRunnable, which captures the submitter's stack. When all 40 threads are
 * busy the SynchronousQueue refuses the handoff, and the rejection handler reports that stack via
 * ErrorUtil.throwInDebugMode, then runs the original task on an unbounded cached pool.
 */
package fm.qingting.common.thread;

import fm.qingting.common.exception.ErrorUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 网络下载等IO任务的线程池和计算任务的线程池。
 * 使用建议：和网络等IO有关的任务统一使用IO_EXECUTOR.其他计算任务类的使用COMPUTATION_EXECUTOR.
 * */
public class SharedExecutors {
    //计算任务放进此线程池
    public static final ExecutorService COMPUTATION_EXECUTOR = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    /**
     * Has no thread limit; within this class it only receives tasks the IO pool rejected.
     */
    private static final ExecutorService BACKUP_EXECUTOR = Executors.newCachedThreadPool();
    //网络任务，IO操作放进此线程池
    public static final ExecutorService IO_EXECUTOR = new ThreadPoolExecutor(8,40,60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
            new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
                    // The cast holds because the overridden execute wraps every command before it
                    // reaches the pool.
                    TrackedRunnable trackedRunnable = (TrackedRunnable) runnable;
                    //发现线程池满后，在debug模式下提醒开发者。
                    ErrorUtil.throwInDebugMode("Thread pool is full. Stacktrace is in the cause Exception.", trackedRunnable.creationStacktrace);
                    //交给备用线程池运行。
                    BACKUP_EXECUTOR.execute(trackedRunnable.source);
                }
            }) {
        @Override
        public void execute(Runnable command) {
            super.execute(new TrackedRunnable(command));
        }
    };

    private static class TrackedRunnable implements Runnable {
        /**
         * Created in the constructor, so its stack trace is that of the thread calling execute,
         * which is what the rejection report shows.
         */
        Exception creationStacktrace = new Exception();
        private Runnable source;

        TrackedRunnable(Runnable source) {
            this.source = source;
        }

        @Override
        public void run() {
            source.run();
        }
    }
}
