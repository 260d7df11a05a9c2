package com.zalvevio.progene.base.workflow.control.batchset;

/**
 * A source of inputs to an iterate, identified by its caption.
 */
public interface InputSource {

    String getCaption();

    /**
     * Redeclared to show that implementations should define value-based equality.
     */
    int hashCode();

    boolean equals(Object obj);

}
