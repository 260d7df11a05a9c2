package com.zalvevio.data.bioinformatics.aminoacid;

/**
 * Saved state of a persisted object; it adds no fields to AminoAcidSequenceAlterationValue.
 */
public class AminoAcidSynonymousValue extends AminoAcidSequenceAlterationValue {

    private static final long serialVersionUID = 1L;
}
