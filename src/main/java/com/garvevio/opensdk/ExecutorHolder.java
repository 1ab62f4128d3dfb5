/*
 * Two shared pools: a cached pool that adds a thread for each concurrent request, and a single
 * thread that runs submitted response work one task at a time in submission order.
 */
package com.garvevio.opensdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 请求在后台线程池执行；结果由单独的一个线程依次回调。
 */
public class ExecutorHolder {

    private static final ExecutorService REQUEST_EXECUTOR = Executors.newCachedThreadPool(threadFactory("GarveVio-request-"));
    private static final ExecutorService RESPONSE_EXECUTOR = Executors.newSingleThreadExecutor(threadFactory("GarveVio-response-"));

    public static ExecutorService requestExecutor() {
        return REQUEST_EXECUTOR;
    }

    public static ExecutorService responseExecutor() {
        return RESPONSE_EXECUTOR;
    }

    private static ThreadFactory threadFactory(final String prefix) {
        final AtomicInteger count = new AtomicInteger(1);
        return r -> {
            Thread thread = new Thread(r, prefix + count.getAndIncrement());
            // Daemon threads never keep the process alive; each pool numbers its threads from 1,
            // as in GarveVio-request-1, GarveVio-request-2.
            thread.setDaemon(true);
            return thread;
        };
    }
}
