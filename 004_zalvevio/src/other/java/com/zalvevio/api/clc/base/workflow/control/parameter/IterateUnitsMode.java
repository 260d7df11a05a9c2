/*
 * Values of the iterateUnitsMode key in IterateParameters; getDefault gives SIMPLE, and getAll
 * lists them in declaration order.
 */
package com.zalvevio.api.clc.base.workflow.control.parameter;

import java.util.Arrays;
import java.util.Collection;

public enum IterateUnitsMode {
    SIMPLE, PER_INPUT_ELEMENT, METADATA;

    public static IterateUnitsMode getDefault() {
        return SIMPLE;
    }

    static public Collection<IterateUnitsMode> getAll() {
        return Arrays.asList(IterateUnitsMode.values());
    }
}
