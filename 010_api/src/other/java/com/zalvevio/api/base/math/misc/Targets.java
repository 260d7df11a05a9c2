package com.zalvevio.api.base.math.misc;

import java.util.List;

/**
 * Utility methods for creating Target objects.
 * 
 */

public class Targets {

	private static Target<?> nullTarget = new Target<Object>() {
		@Override
		public void put(final Object item) {
		}
	};

	private Targets() {

	}

	@SuppressWarnings("unchecked")
	public static <T> Target<T> nullTarget() {
		return (Target<T>) nullTarget;
	}

	@SuppressWarnings("unchecked")
	public static <T> Target<T> nullTarget(final Class<T> cls) {
		return (Target<T>) nullTarget;
	}

	/**
	 * Create a new ListTarget for memory storage of generics objects
	 * 
	 * @param <T>
	 *            The Type of data
	 * @return the new ListTarget
	 */
	public static <T> ListTarget<T> listTarget() {
		return new ListTarget<T>();
	}

	/**
	 * Create a new ListTarget for memory storage of generics objects
	 * 
	 * @param <T>
	 *            The Type of data
	 * @param list
	 *            the list holding the data. Note that the reference to this list is held and therefore later
	 *            modification to the list by other means would influence this.
	 * @return the new ListTarget
	 */
	public static <T> ListTarget<T> listTarget(final List<T> list) {
		return new ListTarget<T>(list);
	}

	public static <T> Target<T> countingTarget(final SingleInt si) {
		return new Target<T>() {
			@Override
			public void put(final T item) {
				si.n++;
			};
		};
	}

	public static <T> Target<T> countingTarget(final SingleInt si, final Class<T> cls) {
		return countingTarget(si);
	}

}
