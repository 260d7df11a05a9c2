/*
 * Only the two tag configs must be implemented; every other setting has a default.
 */
package com.zalvevio.api.genomics.base.multiplex;

import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagConfig;
import com.zalvevio.api.clc.util.multiplexing.MultiplexingTagValuesConfig;
import com.zalvevio.api.clc.util.multiplexing.NullMultiplexingTagValuesConfig;

/**
 * Parameters for the main {@link MultiplexComputer}
 */
public interface MultiplexParameters {
    /**
     * Null means no thread count is specified.
     */
    public default Integer getThreadCount() {
        return null;
    }

    public default boolean isSearchBothStrands() {
        return false;
    }

    public default boolean isMismatchTolerant() {
        return false;
    }

    public MultiPlexingTagConfig getTagConfig();

    public MultiPlexingTagConfig getMateTagConfig();

    /**
     * By default this returns the shared null instance rather than null, so callers can use the
     * result without a null check.
     */
    public default MultiplexingTagValuesConfig getTagValuesConfig() {
        return NullMultiplexingTagValuesConfig.NULL_INSTANCE;
    }

}
