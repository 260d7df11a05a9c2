/*
 * Thread factory that wraps the JDK default factory, gives each new thread minimum priority and
 * names it with a running number starting at 1.
 */
package com.zalvevio.genomics.base.algo;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class NamedThreadFactory implements ThreadFactory {
		final ThreadFactory defaultFactory;
		private int threadCounter;
		final SingletonMappingSummary outer;
		
		NamedThreadFactory(SingletonMappingSummary outer)
		{
			this.outer = outer;
			defaultFactory = Executors.defaultThreadFactory();
			threadCounter = 1;
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = defaultFactory.newThread(r);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.setName("ThreadedMatchListIterator-" + threadCounter);
			// The counter advances after naming, so threads are numbered 1, 2, 3 in creation
			// order.
			++threadCounter;
			return thread;
		}
	}
