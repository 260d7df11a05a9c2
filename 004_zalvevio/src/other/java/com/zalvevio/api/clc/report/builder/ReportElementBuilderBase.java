package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

/**
 * E is the concrete builder type, so fluent setters declared here return the subclass and chaining
 * keeps its methods.
 */
abstract class ReportElementBuilderBase<E extends ReportElementBuilderBase<?>> {
	// The parent report builder creating this element
	final protected ReportElementConsumer parentBuilder;

	// The identifier of the element to be created
	protected ReportElementIdentifier identifier;

	/**
	 * Constructor. Called from all other builders.
	 * 
	 * @param parentBuilder The parent builder creating this element
	 */
	ReportElementBuilderBase(ReportElementConsumer parentBuilder) {
		// Registering in the constructor means every builder that is created must later be
		// finished or discarded. Otherwise the parent's finish step throws.
		this.parentBuilder = parentBuilder;

		// Register this builder with its parent
		parentBuilder.getElementBuilderRegistry().register(this);

		// Default values
		identifier = null;
	}

	/**
	 * Sets the identifier of the element to be created.
	 * 
	 * @param identifier Identifier.
	 * @return Self reference
	 */
	public E identifier(ReportElementIdentifier identifier) {
		// Null is allowed and means no identifier; such elements skip the duplicate check.
		this.identifier = identifier;
		return getThis();
	}

	// -----------------------------------------------------------------------
	// Internal helper methods
	// -----------------------------------------------------------------------
	
	protected abstract E getThis();
	
	/**
	 * Validates and builds the element, throwing ReportBuilderException for missing required
	 * values. doFinish calls this before adding to the parent and deregistering, so a validation
	 * failure leaves the builder registered and adds nothing. remove() also calls it and drops the
	 * result.
	 */
	protected abstract ReportElement createElement();

	/**
	 * Finishes the element to be created by the builder.
	 */
	protected void doFinish() {
		// Create the element
		ReportElement el = createElement();

		// Include the element in the parent
		parentBuilder.addElement(el);

		// Deregister this builder from its parent
		parentBuilder.getElementBuilderRegistry().deregister(this);
	}

	/**
	 * Removes the builder from its parent without adding the element.
	 */
	protected void remove() {
		// Create the element, which also runs its checks
		createElement();
		
		// Deregister this builder from its parent
		parentBuilder.getElementBuilderRegistry().deregister(this);
	}
}
