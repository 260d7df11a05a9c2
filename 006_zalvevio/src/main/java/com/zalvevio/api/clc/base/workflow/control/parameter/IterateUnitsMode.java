package com.zalvevio.api.clc.base.workflow.control.parameter;

import java.util.Arrays;
import java.util.Collection;

/**
 *  enum for the supported modes of defining what iterating units are.
 */
public enum IterateUnitsMode {
    /** simple mode. */
    SIMPLE,
    /** one iterate unit per input element. */
    PER_INPUT_ELEMENT,
    /** metadata mode. */
    METADATA;

    /**
     * Mode used when nothing else is chosen, matching the key default in IterateParameters.
     */
    public static IterateUnitsMode getDefault() {
        return SIMPLE;
    }

    /**
     * Units are defined by metadata when input comes from upstream.
     */
    public static IterateUnitsMode getForUpstream() {
        return METADATA;
    }

    /**
     * Returned in declaration order.
     */
    public static Collection<IterateUnitsMode> getAll() {
        return Arrays.asList(IterateUnitsMode.values());
    }
}
