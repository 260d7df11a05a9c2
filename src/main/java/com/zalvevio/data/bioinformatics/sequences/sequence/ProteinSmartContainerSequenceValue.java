package com.zalvevio.data.bioinformatics.sequences.sequence;

/**
 * Saved state of a persisted object; it adds no fields to SmartContainerSequenceValue.
 */
public class ProteinSmartContainerSequenceValue extends SmartContainerSequenceValue {

    private static final long serialVersionUID = 1L;
}
