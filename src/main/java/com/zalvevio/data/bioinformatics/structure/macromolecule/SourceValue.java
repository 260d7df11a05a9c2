/*
 * Holds one source record as thirty-two string fields named by upper-case keys, fourteen of which
 * start with EXPRESSION_SYSTEM; nothing in this class parses, trims or validates the text.
 */
package com.zalvevio.data.bioinformatics.structure.macromolecule;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Source: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SourceValue extends AbstractValue {

    /**
     * Changing this number makes objects saved under the old one unreadable by Java serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * ATCC and EXPRESSION_SYSTEM_ATCC_NUMBER are separate fields that are never linked here; any
     * field that a stream has no value for reads back as null.
     */
    public String ATCC;
    public String CELL;
    public String CELLULAR_LOCATION;
    public String CELL_LINE;
    public String EXPRESSION_SYSTEM;
    public String EXPRESSION_SYSTEM_ATCC_NUMBER;
    public String EXPRESSION_SYSTEM_CELL;
    public String EXPRESSION_SYSTEM_CELLULAR_LOCATION;
    public String EXPRESSION_SYSTEM_CELL_LINE;
    public String EXPRESSION_SYSTEM_GENE;
    public String EXPRESSION_SYSTEM_ORGAN;
    public String EXPRESSION_SYSTEM_ORGANELLE;
    public String EXPRESSION_SYSTEM_PLASMID;
    public String EXPRESSION_SYSTEM_STRAIN;
    public String EXPRESSION_SYSTEM_TISSUE;
    public String EXPRESSION_SYSTEM_VARIANT;
    public String EXPRESSION_SYSTEM_VECTOR;
    public String EXPRESSION_SYSTEM_VECTOR_TYPE;
    public String FRAGMENT;
    public String GENE;
    public String MOL_ID;
    public String ORGAN;
    public String ORGANELLE;
    public String ORGANISM_COMMON;
    public String ORGANISM_SCIENTIFIC;
    public String OTHER_DETAILS;
    public String PLASMID;
    public String SECRETION;
    public String STRAIN;
    public String SYNTHETIC;
    public String TISSUE;
    public String VARIANT;
}
