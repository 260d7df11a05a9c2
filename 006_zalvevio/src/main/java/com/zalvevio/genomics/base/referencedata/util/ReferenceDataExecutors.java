/*
 * Builds executors whose threads carry readable names: create wraps a cached thread pool, which
 * starts threads on demand and reuses idle ones, around a factory that appends a running number to
 * the given prefix.
 */
package com.zalvevio.genomics.base.referencedata.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ReferenceDataExecutors 
{
	public static Executor create(final String threadNamePrefix)
	{
		final ThreadFactory tf = new ReferenceDataExecutorThreadFactory(threadNamePrefix);
		return Executors.newCachedThreadPool(tf);
	}

	private static class ReferenceDataExecutorThreadFactory implements ThreadFactory 
	{
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		private final String threadNamePrefix;
		
		public ReferenceDataExecutorThreadFactory(String threadNamePrefix) {
			this.threadNamePrefix = threadNamePrefix;
		}
		
		@Override
		public Thread newThread(Runnable r) 
		{
			// Each factory counts from 1, so the prefix "Loader-" yields Loader-1, Loader-2 and so
			// on, and getAndIncrement keeps the names distinct when threads start concurrently.
			final String name = threadNamePrefix + threadNumber.getAndIncrement();
			final Thread t = new Thread(r, name);
			return t;
		}
	}
}
