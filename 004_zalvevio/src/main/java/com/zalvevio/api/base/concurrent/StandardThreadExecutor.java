package com.zalvevio.api.base.concurrent;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;

import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pool that exposes the tuning parameters.
 */
public class StandardThreadExecutor implements Executor {

	// ---------------------------------------------- Properties

	/**
	 * Default thread priority
	 */
	protected int threadPriority = Thread.NORM_PRIORITY;

	/**
	 * Run threads in daemon mode
	 */
	protected boolean daemon = true;

	/**
	 * Default name prefix for the thread name
	 */
	protected String namePrefix = "thread-pool-";

	/**
	 * Max number of threads
	 */
	protected int maxThreads = 16;

	/**
	 * Min number of threads
	 */
	protected int minSpareThreads = 1;

	/**
	 * Idle time for threads
	 */
	protected int maxIdleTime = 60000;

	/**
	 * The executor we use for this component
	 */
	protected ThreadPoolExecutor executor = null;

	/**
	 * Name of the executor
	 */
	protected String name;

	/**
	 * Task counter
	 */
	protected AtomicInteger submittedTasksCount;

	/**
	 * The maximum number of tasks that can be queued up before further requests
	 * are rejected
	 */
	protected int maxQueueSize = Integer.MAX_VALUE;

	// --------------------------------------------------------- Public Methods

	/**
	 * Start the component and internal pool.
	 */
	public void start() {
		TaskQueue queue = new TaskQueue(maxQueueSize);
		TaskThreadFactory factory = new TaskThreadFactory(namePrefix);
		// Core size comes from minSpareThreads and maximum from maxThreads. The queue bound is
		// maxQueueSize as read here, so setMaxQueueSize has no effect on a pool already started.
		executor = new ThreadPoolExecutor(getMinSpareThreads(), getMaxThreads(), maxIdleTime, TimeUnit.MILLISECONDS,
				queue, factory) {
			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				// Read into a local once, because stop or shutdown can null the field while tasks
				// are still finishing. A null counter means the pool was stopped and there is no
				// count to keep.
				AtomicInteger counter = submittedTasksCount;
				if (counter != null) {
					counter.decrementAndGet();
				}
			}
		};
		// The executor needs the queue at construction, so the back reference can only be set
		// afterwards. Until then offer queues without checks.
		queue.setParent(executor);
		submittedTasksCount = new AtomicInteger();
	}

	/**
	 * Stop the component and the internal pool. Pending tasks are discarded.
	 */
	public void stop() {
		// shutdownNow interrupts running tasks and drops queued ones. Once the fields are nulled,
		// execute throws IllegalStateException and the state getters return 0, or -1 for the queue
		// size, until start is called again.
		if (executor != null)
			executor.shutdownNow();
		executor = null;
		submittedTasksCount = null;
	}

	/**
	 * Stop the component and the internal pool. Pending tasks continue to be
	 * executed until they are completed.
	 */
	public void shutdown() {
		if (executor != null)
			executor.shutdown();
		executor = null;
		submittedTasksCount = null;
	}

	/**
	 * Add a task to the queue
	 * 
	 * @param command
	 *            The task to be scheduled
	 * @params timeout The amount of time to try to submit the task
	 * @params unit The units for timeout
	 */
	public void execute(Runnable command, long timeout, TimeUnit unit) {
		try {
			if (executor == null) {
				throw new IllegalStateException("StandardThreadPool not started.");
			}
			// The counter tracks tasks submitted but not yet finished, whether queued or running.
			// It is raised before handing the task over so that TaskQueue.offer already counts
			// this task. Every path that ends in rejection must lower it again.
			submittedTasksCount.incrementAndGet();
			try {
				executor.execute(command);
			} catch (RejectedExecutionException rx) {
				// there could have been contention around the queue
				if (!((TaskQueue) executor.getQueue()).force(command, timeout, unit)) {
					submittedTasksCount.decrementAndGet();
					throw new RejectedExecutionException("Work queue full.");
				}
			}
		} catch (final InterruptedException x) {
			throw new RejectedExecutionException("Interrupted.", x);
		}
	}

	/**
	 * Add a task to the queue of the internal pool. The pool must have been
	 * started.
	 * 
	 * @param command
	 *            The task to be scheduled
	 */
	@Override
	public void execute(Runnable command) {
		if (executor == null) {
			throw new IllegalStateException("StandardThreadPool not started.");
		}
		submittedTasksCount.incrementAndGet();
		try {
			executor.execute(command);
		} catch (RejectedExecutionException rx) {
			// Same recovery as above, but without waiting: fails at once if the queue already
			// holds maxQueueSize tasks.
			if (!((TaskQueue) executor.getQueue()).force(command)) {
				submittedTasksCount.decrementAndGet();
				throw new RejectedExecutionException("Work queue full.");
			}
		}
	}

	// ---------------------------------------------- Public Methods

	public int getThreadPriority() {
		return threadPriority;
	}

	public boolean isDaemon() {
		return daemon;
	}

	public String getNamePrefix() {
		return namePrefix;
	}

	public int getMaxIdleTime() {
		return maxIdleTime;
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	public int getMinSpareThreads() {
		return minSpareThreads;
	}

	public String getName() {
		return name;
	}

	public void setThreadPriority(int threadPriority) {
		this.threadPriority = threadPriority;
	}

	public void setDaemon(boolean daemon) {
		this.daemon = daemon;
	}

	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public void setMaxIdleTime(int maxIdleTime) {
		this.maxIdleTime = maxIdleTime;
		if (executor != null) {
			executor.setKeepAliveTime(maxIdleTime, TimeUnit.MILLISECONDS);
		}
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
		if (executor != null) {
			// ThreadPoolExecutor rejects a maximum below the current core size. When lowering both
			// on a running pool, lower minSpareThreads first.
			executor.setMaximumPoolSize(maxThreads);
		}
	}

	public void setMinSpareThreads(int minSpareThreads) {
		this.minSpareThreads = minSpareThreads;
		if (executor != null) {
			executor.setCorePoolSize(minSpareThreads);
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Read only in start, so a new value applies from the next start.
	 */
	public void setMaxQueueSize(int maxQueueSize) {
		this.maxQueueSize = maxQueueSize;
	}

	public int getMaxQueueSize() {
		return this.maxQueueSize;
	}

	// The following getters only expose the internal state of the pool

	/**
	 * The approximate number of threads that are actively performing tasks
	 */
	public int getActiveCount() {
		return executor != null ? executor.getActiveCount() : 0;
	}

	/**
	 * The approximate total number of tasks that have completed execution
	 */
	public long getCompletedTaskCount() {
		return executor != null ? executor.getCompletedTaskCount() : 0L;
	}

	/**
	 * The core number of threads, including idle threads
	 */
	public int getCorePoolSize() {
		return executor != null ? executor.getCorePoolSize() : 0;
	}

	/**
	 * The largest number of threads that have been created in the pool
	 */
	public int getLargestPoolSize() {
		return executor != null ? executor.getLargestPoolSize() : 0;
	}

	/**
	 * The total number of threads in the pool
	 */
	public int getPoolSize() {
		return executor != null ? executor.getPoolSize() : 0;
	}

	/**
	 * The current number of tasks in the queue
	 */
	public int getQueueSize() {
		// Returns -1 rather than 0 so callers can tell a pool that is not started from an empty
		// queue.
		return executor != null ? executor.getQueue().size() : -1;
	}

	/**
	 * Work queue that refuses an offer while the pool has no idle threads and
	 * can still grow, so that the pool starts a new thread instead of queuing
	 * the task.
	 */
	class TaskQueue extends LinkedBlockingQueue<Runnable> {
		private static final long serialVersionUID = 1L;

		ThreadPoolExecutor parent = null;

		public TaskQueue() {
			super();
		}

		public TaskQueue(int initialCapacity) {
			super(initialCapacity);
		}

		public TaskQueue(Collection<? extends Runnable> c) {
			super(c);
		}

		public void setParent(ThreadPoolExecutor tp) {
			parent = tp;
		}

		/**
		 * Puts a task the pool refused directly into the queue.
		 */
		public boolean force(Runnable o) {
			if (parent.isShutdown())
				throw new RejectedExecutionException("Executor not running, can't force a command into the queue");
			return super.offer(o); // forces the item onto the queue, to be
									// used by the next
			// available thread
		}

		/**
		 * Puts a task the pool refused directly into the queue, waiting up to
		 * the given time for space.
		 * 
		 * @params timeout The amount of time to try to submit the task
		 * @params unit The units for timeout
		 * @throws InterruptedException
		 */
		public boolean force(Runnable o, long timeout, TimeUnit unit) throws InterruptedException {
			if (parent.isShutdown())
				throw new RejectedExecutionException("Executor not running, can't force a command into the queue");
			return super.offer(o, timeout, unit);
		}

		@Override
		public boolean offer(Runnable o) {
			// we can't do any checks
			if (parent == null)
				return super.offer(o);

			// the pool is already at its maximum size, so just queue the work
			int poolSize = parent.getPoolSize();
			if (parent.getPoolSize() == parent.getMaximumPoolSize())
				return super.offer(o);
			// there are idle threads to pick up the task
			if (submittedTasksCount != null && submittedTasksCount.get() <= poolSize) {
				return super.offer(o);
			}
			// no idle threads and the pool can still grow
			if (poolSize < parent.getMaximumPoolSize())
				return false;
			else
				return super.offer(o);

			// Example: if 10 tasks are submitted, it can spawn up to 10 threads
			// poolsize = 10;
			// no problem.
			// if 11 tasks are submitted it will spawn 10 threads
			// poolsize==10
			// submitted tasks > poolsize
			// false is returned -> causes thread creation
		}

	}

	/**
	 * Factory that creates new threads based on a Runnable. This allows for
	 * custom thread names to be applied.
	 */
	class TaskThreadFactory implements ThreadFactory {
		final ThreadGroup group;
		final AtomicInteger threadNumber = new AtomicInteger(1);
		final String namePrefix;

		TaskThreadFactory(String namePrefix) {
			// Threads join the security manager's group when one is installed, otherwise the group
			// of the thread that calls start.
			SecurityManager s = System.getSecurityManager();
			group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
			this.namePrefix = namePrefix;
		}

		@Override
		public Thread newThread(Runnable r) {
			// The factory receives the pool's worker, not a single task, so this catch only sees
			// an exception that has already ended the worker loop. The thread exits either way and
			// the pool may start a replacement. Only PersistenceExceptionUnchecked is handled
			// here; other exceptions propagate unchanged.
			Runnable r2 = new Runnable() {
				@Override
				public void run() {
					try {
						r.run();
					} catch (PersistenceExceptionUnchecked e) {
						// Despite exception is unchecked
						// The thread is interrupted
						// thus exception occurs due to that (hopefully)
						//If it is interrupted the stack trace was written out
						// to the log at a higher level, and we should not
						// re-throw the error
						if (Thread.currentThread().isInterrupted()) {
							ClcLogger.getLogger(ClcLogger.Core, StandardThreadExecutor.class).warn(
									"Exception occured when thread was interrupted", e);
						} else {
							// If this is not interruptted problem,
							// then probably it is a coding bug or exceptional
							// circumstances
							// That was not handled properly
							// Wrapping and rethrowing
							throw TrackDataAccessException.notFoundInPersistence(e);
						}
					}
				}
			};
			// Numbering starts at 1 for each factory, so every start restarts names at prefix plus
			// 1. The prefix is copied when the factory is built, so setNamePrefix affects only the
			// next start.
			Thread t = new Thread(group, r2, namePrefix + threadNumber.getAndIncrement());
			// daemon and priority are read from the outer fields for each new thread, so changing
			// them on a running pool affects only threads created afterwards.
			t.setDaemon(daemon);
			t.setPriority(getThreadPriority());
			return t;
		}
	}
}
