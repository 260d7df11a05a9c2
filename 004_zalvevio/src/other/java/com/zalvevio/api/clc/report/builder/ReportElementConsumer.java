package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.free.datatypes.report.ReportElement;

/**
 * <p>
 * Represents a parent of a report element builder - typically a composite
 * element builder and the main builder.
 * </p>
 * 
 */
interface ReportElementConsumer {
	/**
	 * Adds a (finished) report element to this consumer.
	 * 
	 * @param element The element to add.
	 */
	void addElement(ReportElement element);

	/**
	 * Gets the current number of report elements in this consumer.
	 * 
	 * @return The number currently used in this consumer.
	 */
	int getCurrentElementCount();
	
	/**
	 * {@link BuilderRegistry} for {@link ReportElementBuilderBase}.
	 * @return The registry.
	 */
	BuilderRegistry<ReportElementBuilderBase<?>> getElementBuilderRegistry();
}
