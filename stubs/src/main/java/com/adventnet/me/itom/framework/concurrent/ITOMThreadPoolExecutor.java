// Stand-in for the vendor framework's thread pool: a fixed-size pool whose threads carry its name.
package com.adventnet.me.itom.framework.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ITOMThreadPoolExecutor extends ThreadPoolExecutor {

    public ITOMThreadPoolExecutor(String name, int corePoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> queue) {
        super(corePoolSize, corePoolSize, keepAliveTime, unit, queue, new NamedThreadFactory(name));
    }

    private static class NamedThreadFactory implements java.util.concurrent.ThreadFactory {

        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
