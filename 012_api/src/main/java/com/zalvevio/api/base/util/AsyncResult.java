package com.zalvevio.api.base.util;

/**
 * Represents the result of an asynchronous function call.
 * <p>
 * Examples of asynchronous functions:
 * </p>
 * <ul>
 * <li>A method that returns immediately, running its actual work on a background task.</li>
 * <li>A network call that is initiated, but does not block waiting for a reply.</li>
 * <li>A method that simply dispatches callback(s) to some consumer instead of returning data to the caller.</li>
 * </ul>
 * In each of these examples, something happens in the future, that yields results. Although (quite) different in
 * nature, the results have many common characteristics.
 * <p>
 * If nothing goes wrong, the execution results in a value. This is represented by a successful result. If
 * something goes wrong, an error occurs. This is represented by a failed result.
 * </p>
 * <p>
 * The {@link AsyncResultHandler} interface is used to work with results of asynchronous function calls.
 * </p>
 * Factory methods:
 * <ul>
 * <li>{@link #success(Object)}</li>
 * <li>{@link #failure(Object)}</li>
 * </ul>
 * <p>
 * Both values and errors can be <code>null</code>, but it is suggested to use non-null values/errors whenever this is
 * possible.
 * </p>
 *
 * @param <V> the type of value returned in a successful result.
 * @param <E> the type of error returned in a failed result.
 */
public final class AsyncResult<V, E> {

	/**
	 * Creates a result representing a successful execution of some asynchronous function.
	 *
	 * @param <V> the type of value to return
	 * @param <E> the type of error to return, if any.
	 * @param value the value to return to the consumer
	 * @return result object representing successful execution
	 */
	public static <V, E> AsyncResult<V, E> success(V value) {
		return new AsyncResult<>(value, null, true);
	}

	/**
	 * @param <V> the type of value to return
	 * @param <E> the type of error to return, if any. Any value can be passed, however it should be specified in order
	 *            to infer the type parameters V and E.
	 * @param value the value to return to the consumer
	 * @param errorType the class representing the type of E.
	 * @return result object representing successful execution
	 */
	public static <V, E> AsyncResult<V, E> success(V value, Class<E> errorType) {
		// errorType is ignored; it only fixes E for type inference.
		return new AsyncResult<>(value, null, true);
	}

	/**
	 * Creates a result representing a failed execution of some asynchronous function.
	 *
	 * @param <V> the type of value to return, if any.
	 * @param <E> the type of error to return.
	 * @param error the error to return to the consumer
	 * @return result object representing failed execution
	 */
	public static <V, E> AsyncResult<V, E> failure(E error) {
		return new AsyncResult<>(null, error, false);
	}

	/**
	 * @param <V> the type of value to return.
	 * @param <E> the type of error to return. Any value can be passed, however it should be specified in order to infer
	 *            the type parameters V and E.
	 * @param valueType the type of V.
	 * @param error the error to return
	 * @return result object representing failed execution
	 */
	public static <V, E> AsyncResult<V, E> failure(Class<V> valueType, E error) {
		// valueType is ignored; it only fixes V for type inference.
		return new AsyncResult<V, E>(null, error, false);
	}

	private final V value;
	private final E error;
	/**
	 * Value and error may both be null, so this flag alone decides which of them is meaningful.
	 */
	private final boolean isSuccess;

	private AsyncResult(V value, E error, boolean success) {
		this.value = value;
		this.error = error;
		this.isSuccess = success;
	}

	/** @return true if the result is a success with a value. */
	public boolean isSuccess() {
		return isSuccess;
	}

	/** @return true if the result is a failure, i.e. an error is available to be obtained through {@link #error()}. */
	public boolean isFailure() {
		return !isSuccess();
	}

	/**
	 * @return the result for a successful execution of some asynchronous execution.
	 * @throws IllegalStateException if this result does not represent a success
	 */
	public V value() {
		// A failure throws even when its value field is null, so callers must check isSuccess()
		// first.
		if (isSuccess()) return value;
		throw new IllegalStateException("This result represents a failure. No value is available.");
	}

	/**
	 * @return the detailed error for a failure execution of some asynchronous execution.
	 * @throws IllegalStateException if this result does not represent a failure
	 */
	public E error() {
		if (isFailure()) return error;
		throw new IllegalStateException("This result represents a success. No error is available.");
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof AsyncResult)) return false;
		AsyncResult<?, ?> result = (AsyncResult<?, ?>)obj;
		// The flag is compared as well as the fields, so success(null) and failure(null) are not
		// equal.
		return isSuccess == result.isSuccess && Null.equals(value, result.value) && Null.equals(error, result.error);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal results get equal hash
		// codes.
		int result = 19;
		result = 31 * result + (isSuccess ? 1 : 0);
		result = 31 * result + Null.hashCode(value);
		result = 31 * result + Null.hashCode(error);
		return result;
	}

	@Override
	public String toString() {
		// Shows only the side the flag selects, e.g. "AsyncResult[failure, timeout]".
		return "AsyncResult[" + (isSuccess() ? "success, " + value : "failure, " + error) + "]";
	}
}
