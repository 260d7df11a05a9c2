package com.zalvevio.data.bioinformatics.structure.rnasecondary;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class MultiLoopMinimumRnaStructureElementValue extends AbstractRnaStructureElementValue {

    private static final long serialVersionUID = 1L;
}
