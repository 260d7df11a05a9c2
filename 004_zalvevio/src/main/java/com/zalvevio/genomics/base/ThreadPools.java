/*
 * Creates cached thread pools whose threads are named with the base name followed by a counter,
 * with no separator, for example refdata-download1, then refdata-download2. A cached pool creates
 * threads on demand and reuses idle ones.
 */
package com.zalvevio.genomics.base;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

	public ThreadPools() {
	}

    public static Executor newNamedPool(String basename) {
        return Executors.newCachedThreadPool(new NamedThreadFactory(basename));
    }


    private static class NamedThreadFactory implements ThreadFactory {
        /**
         * One counter per factory, so each pool numbers its threads from 1.
         */
        private final AtomicInteger counter = new AtomicInteger(1);
        private final String prefix;

        public NamedThreadFactory(final String basename) {
            this.prefix = basename;
        }

        @Override
        public Thread newThread(Runnable r) {
            String threadName = prefix + counter.getAndIncrement();
            return new Thread(r, threadName);
        }
    };

}
