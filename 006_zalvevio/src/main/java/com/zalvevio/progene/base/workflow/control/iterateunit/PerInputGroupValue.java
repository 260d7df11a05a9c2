/*
 * Group value standing for a single input, named either by the input or by a numbered placeholder
 * when its name could not be read.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Group where each group only contains one input.
 */
public class PerInputGroupValue
        extends AbstractGroupValue {
    /**
     * Shared by all instances and threads, so placeholders are numbered 1, 2, 3 in call order and
     * stay distinct, e.g. "Failed to get name (1)" and then "Failed to get name (2)".
     */
    private static final AtomicInteger FAILED_TO_GET_NAME_COUNT = new AtomicInteger();
    public static final String COLUMN_NAME = "Workflow input name";

    private final String inputName;

    private final SimpleBatchGroupEquality simpleEquality;

    private PerInputGroupValue(String inputName) {
        this.simpleEquality = new SimpleBatchGroupEquality();

        if (inputName == null) {
            throw new IllegalArgumentException("The input name cannot be null");
        }

        this.inputName = inputName;
    }

    @Override
    public String getColumnName() {
        return COLUMN_NAME;
    }

    @Override
    public String getValue() {
        return inputName;
    }

    @Override
    public BatchGroupEquality getEquality() {
        return simpleEquality;
    }

    public static PerInputGroupValue byInput(String inputName) {
        return new PerInputGroupValue(inputName);
    }

    public static PerInputGroupValue failedToGetName(Exception e) {
        String inputName = "Failed to get name (" + FAILED_TO_GET_NAME_COUNT.incrementAndGet() + ")";

        return byInput(inputName);
    }

    /**
     * Equal only to the very same object, so the equality of each PerInputGroupValue differs from
     * every other one, even when two instances carry the same input name.
     */
    private static class SimpleBatchGroupEquality implements BatchGroupEquality {
        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }

        @Override
        public boolean equals(Object obj) {
            return this == obj;
        }
    }
}
