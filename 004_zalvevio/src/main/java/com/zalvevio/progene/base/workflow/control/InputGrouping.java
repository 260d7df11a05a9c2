package com.zalvevio.progene.base.workflow.control;

/**
 * A description of input incoming on a given connection.
 */
interface InputGrouping {
    /**
     * Redeclared so implementations define value equality and hashing, because groupings are
     * compared by value.
     */
    @Override
    int hashCode();

    @Override
    boolean equals(Object o);
    /**
     * @return some label to identify this grouping in the (same) channel
     */
    String getLabel();

    @Override
    String toString();
}
