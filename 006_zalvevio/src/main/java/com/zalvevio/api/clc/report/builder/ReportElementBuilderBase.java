package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

/**
 * Base class for report element builders
 */
abstract class ReportElementBuilderBase<E extends ReportElementBuilderBase<?>> {
    protected final ReportElementConsumer parentBuilder;
    protected ReportElementIdentifier identifier;
    /**
     * Null means append at the end; otherwise it is the index captured by reservePosition.
     */
    private Integer elementIndex;

    ReportElementBuilderBase(final ReportElementConsumer parentBuilder) {
        this.parentBuilder = parentBuilder;
        // Every constructed builder must later be finished or discarded, or the parent's finish or
        // createElement throws.
        parentBuilder.getElementBuilderRegistry().register(this); // register as open with parent
        this.identifier = null;
    }

    /**
     * Set the identifier for the element
     * @param identifier the identifier
     * @return the builder
     */
    public E identifier(final ReportElementIdentifier identifier) {
        this.identifier = identifier;
        return getThis();
    }
    
    /**
     * Reserve the current position for the element in its container
     * @return the builder
     */
    public E reservePosition() {
        // Example: with 3 elements the index is 3. If two more are added before finishing, this
        // element is inserted at 3, ahead of them.
        this.elementIndex = this.parentBuilder.getCurrentElementCount();
        return getThis();
    }

    protected abstract E getThis();

    protected abstract ReportElement createElement();

    /**
     * Finish build of the element and add the constructed element to the
     * parent element list. Must be invoked by subclass from their finish
     * method!
     */
    protected void doFinish() {
        // Built first, so a validation failure adds nothing and leaves the builder registered as
        // open.
        ReportElement element = createElement();
        if (this.elementIndex != null) {
            this.parentBuilder.addElement(this.elementIndex, element);
        } else {
            this.parentBuilder.addElement(element);
        }
        // Reached only after a successful add. A duplicate identifier leaves the builder
        // registered, which makes the parent's finish fail later.
        this.parentBuilder.getElementBuilderRegistry().deregister(this); // de-register as open with parent
    }

    /**
     * Remove the element from the report (used by composite elements). Must be invoked by subclass from their discard
     * method!
     */
    protected void remove() { // NOSONAR
        // The element is built only for validation and then discarded.
        createElement(); // creating to check that the element is properly constructed
        this.parentBuilder.getElementBuilderRegistry().deregister(this); // de-register as open with parent
    }
}
