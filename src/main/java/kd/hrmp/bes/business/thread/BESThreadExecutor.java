/*
 * Runs background work on the pool of its task type without waiting for it. The caller's request
 * context (user, IP, language) goes with the work; a failure is logged, not passed back.
 */
package kd.hrmp.bes.business.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class BESThreadExecutor {
    private static final Log LOG = LogFactory.getLog(BESThreadExecutor.class);
    private static final Map<BESUnifiedTaskTypeEnum, ExecutorService> POOLS = new ConcurrentHashMap<>();

    private BESThreadExecutor() {
    }

    public static Future<?> execute(Runnable task, BESUnifiedTaskTypeEnum taskType) {
        RequestContext context = RequestContext.get();
        return POOLS.computeIfAbsent(taskType, BESThreadExecutor::newPool).submit(() -> {
            RequestContext.set(context);
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.error("BESThreadExecutor " + taskType.getPoolName() + " task failed", e);
            }
        });
    }

    private static ExecutorService newPool(BESUnifiedTaskTypeEnum taskType) {
        AtomicInteger count = new AtomicInteger();
        return Executors.newFixedThreadPool(taskType.getPoolSize(), runnable -> {
            Thread thread = new Thread(runnable, taskType.getPoolName() + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }
}
