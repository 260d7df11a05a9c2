package com.zalvevio.data.bioinformatics.structure.macromolecule;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Conflict: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ConflictValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String PDBRes;
    public String PDBSeqNum;
    public String accession;
    public String chain;
    public String comment;
    public String database;
    public String dbRes;
    public String dbSeqNum;
    public String insertion;
}
