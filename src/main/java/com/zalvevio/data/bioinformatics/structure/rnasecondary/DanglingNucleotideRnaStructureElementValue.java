package com.zalvevio.data.bioinformatics.structure.rnasecondary;

/**
 * Saved state of a persisted object; it adds no fields to AbstractRnaStructureElementValue.
 */
public class DanglingNucleotideRnaStructureElementValue extends AbstractRnaStructureElementValue {

    private static final long serialVersionUID = 1L;
}
