package com.zalvevio.api.base.math.misc;

import java.util.Random;

/**
 * A ThreadLocal holder for a Random instance.
 */
public final class RandomTools {

    private RandomTools() {	// Not to be instantiated.
    }

    private static final ThreadLocal<Random> RANDOM_HOLDER = new ThreadLocal<Random>() {
        @Override
        protected Random initialValue() {
            return new Random(31L * System.currentTimeMillis() + Thread.currentThread().hashCode());
        }
    };

    /**
     * The random instance is in the ThreadLocal - this method makes the Random-instance available without
     * worrying about ThreadLocal details or setting up or cleaning the scope where the Random instance lives.
     *
     * @return A random instance available only to the current thread and kept in the ThreadLocal.
     */
    public static Random getRandom() {
        return RANDOM_HOLDER.get();
    }
}
