package com.zalvevio.progene.base.workflow.control.importer;

/**
 * A grouping of importer input; see NamedInputGrouping.
 */
interface InputGrouping {

    /**
     * Implementations must override this.
     */
    @Override
    int hashCode();

    /**
     * Implementations must override this.
     */
    @Override
    boolean equals(Object obj);

    /**
     * The suffix used in the name of the importer element for this grouping.
     */
    String getImporterElementNameSuffix();

    /**
     * Redeclared, like equals and hashCode, to make a readable form part of the contract.
     */
    @Override
    String toString();
}
