/*
 * Hands each thread its own lazily created Random instance.
 */
package com.zalvevio.api.base.math.misc;

import java.util.Random;

/**
 * Provides thread safe access to an Random.
 */
public final class RandomTools {

	private RandomTools() {
	};

	private static final ThreadLocal<Random> RANDOM_HOLDER = new ThreadLocal<Random>() {
		@Override
		protected Random initialValue() {
			// The thread's hash makes threads started in the same millisecond likely get different
			// seeds.
			return new Random(31L * System.currentTimeMillis() + Thread.currentThread().hashCode());
		}
	};

	public static Random getRandom() {
		return RANDOM_HOLDER.get();
	}

}
