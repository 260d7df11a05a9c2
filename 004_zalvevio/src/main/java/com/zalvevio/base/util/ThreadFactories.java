package com.zalvevio.base.util;

/**
 * Locator class for getting the singleton instance of the thread factory implementation.
 *
 * 
 */
public final class ThreadFactories {

    /**
     * Created once at class initialization. All callers share it, so a shutdown stops threads for
     * everyone.
     */
    private static final ManagedThreadFactory instance = new ManagedThreadFactoryImpl();

    /**
     * Return the singleton instance of the managed thread factory implementation.
     * @return The managed thread factory.
     */
    public static ManagedThreadFactory getInstance() {
        return instance;
    }
}
