package com.zalvevio.api.base.util;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * AsyncResultHandler that captures any handle()d results internally, making them available externally.
 * <p>
 * Note that an instance of this class is not thread-safe.
 * </p>
 *
 * @param <V> the type of value in a Success.
 * @param <E> the type of error in a Failure.
 */
public final class CapturingAsyncResultHandler<V, E> implements AsyncResultHandler<V, E> {

	/**
	 * Every handled result is kept in arrival order, duplicates included; nothing is ever removed.
	 */
	private final List<AsyncResult<V, E>> results = new ArrayList<>();

	@Override
	public void handle(AsyncResult<V, E> result) {
		results.add(result);
	}

	/** @return a list of all results that have been handled by this handler (i.e. through {@link #handle(AsyncResult)}. */
	public List<AsyncResult<V, E>> getAllResults() {
		// A copy, so callers cannot change the captured results and later handle() calls do not
		// appear in it.
		return new ArrayList<>(this.results);
	}

	/**
	 * @return true if any {@link AsyncResult}s have been handled by this handler yet; otherwise false.
	 */
	public boolean hasResults() {
		return !results.isEmpty();
	}

	/**
	 * @return the latest {@link AsyncResult} that was handled by this handler.
	 * @throws NoSuchElementException if there are no results available.
	 */
	public AsyncResult<V, E> getLatestResult() {
		if(results.isEmpty()) throw new NoSuchElementException();
		// The most recently handled result is the last one added.
		return results.get(results.size() - 1);
	}

}
