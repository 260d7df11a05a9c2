package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.free.datatypes.report.ReportElement;

/**
 * This is the core interface that abstracts the object that acts as consumer of elements from a builder. 
 */
interface ReportElementConsumer {

    /**
     * Add a finished element
     * @param element the element to add
     */
    void addElement(ReportElement element);

    /**
     * Add a finished element to a position
     * @param insertionIndex the position to use
     * @param element the element to add
     */
    void addElement(int insertionIndex, ReportElement element);

    /**
     * The number of elements currently in this container
     * @return the number of elements
     */
    int getCurrentElementCount();

    /**
     * Registry for builders that are currently in use. All registered builders must be de-registered before the consumer can be used.
     * This ensures that all contexts are properly ended.
     * @return the registry
     */
    BuilderRegistry<ReportElementBuilderBase<?>> getElementBuilderRegistry();
}
