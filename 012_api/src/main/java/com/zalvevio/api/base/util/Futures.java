/*
 * Builds java.util.concurrent.Future objects over values without using any executor: completed
 * wraps a value already at hand, while deferred wraps a Source and computes it on the calling
 * thread at the first get. The deferred kind keeps its result, failure and cancel flag under its
 * own monitor, so every method sees one consistent state, and after one successful call the source
 * is never asked again.
 */
package com.zalvevio.api.base.util;

import com.zalvevio.api.base.math.misc.Source;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Futures {

	private Futures() {
	}

	public static <T> Future<T> completed(final T value) {
		return new CompletedFuture<T>(value);
	}

	public static <T> Future<T> deferred(final Source<T> source) {
		return new DeferredFuture<T>(source);
	}

	// STATIC NESTED IMPLEMENTATION CLASSES
	// //////////////////////////////////////////////////////////

	private static class CompletedFuture<T> implements Future<T> {

		private final T value;

		CompletedFuture(T value) {
			this.value = value;
		}

		// METHOD OVERRIDES
		// //////////////////////////////////////////////////

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public boolean isDone() {
			return true;
		}

		@Override
		public T get() throws InterruptedException, ExecutionException {
			return value;
		}

		@Override
		public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			return value;
		}

	}

	private static class DeferredFuture<T> implements Future<T> {

		// INSTANCE VARIABLES
		// //////////////////////////////////////////////////////////
		private final Source<T> source;
		private T result;
		private Throwable exception;
		private boolean cancelled;
		private boolean done;

		DeferredFuture(Source<T> source) {
			this.source = source;
		}

		// METHOD OVERRIDES
		// //////////////////////////////////////////////////

		@Override
		public synchronized boolean cancel(boolean mayInterruptIfRunning) {
			// Cancelling only sets a flag and interrupts nothing. It fails once a value is cached,
			// but still succeeds after a failed computation.
			if (cancelled)
				return false;
			if (done)
				return false;
			// else
			return cancelled = true;
		}

		@Override
		public synchronized boolean isCancelled() {
			return cancelled;
		}

		@Override
		public synchronized boolean isDone() {
			return done;
		}

		@Override
		public synchronized T get() throws InterruptedException, ExecutionException {
			if (cancelled)
				throw new CancellationException();
			// A failure from an earlier get is cached and rethrown, so the source is not called
			// again.
			if (exception != null)
				throw new ExecutionException(exception);
			if (!done) {
				try {
					// Runs on the caller's thread while holding the lock, so other callers block
					// until it returns.
					result = source.get();
				} catch (Throwable t) {
					// Propagate errors
					if (t instanceof Error)
						throw (Error) t;

					// Reset interrupted flag
					if (t instanceof InterruptedException)
						Thread.currentThread().interrupt();

					// Wrap exception
					exception = t;
					// An Error is rethrown above without being cached, so a later get calls the
					// source again.
					throw new ExecutionException(exception);
				}
				// No exception has been thrown - mark the computation done
				done = true;
			}
			return result;
		}

		@Override
		public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			// The timeout is ignored, so this can block as long as the untimed get.
			return get();
		}

	}

}
