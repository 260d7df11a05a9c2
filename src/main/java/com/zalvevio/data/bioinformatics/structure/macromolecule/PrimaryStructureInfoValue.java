package com.zalvevio.data.bioinformatics.structure.macromolecule;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of PrimaryStructureInfo: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PrimaryStructureInfoValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String PDBseqEnd;
    public String PDBseqStart;
    public String dbAccession;
    public String dbIdCode;
    public String dbName;
    public String dbSeqEnd;
    public String dbSeqStart;
}
