package com.zalvevio.data.bioinformatics.structure.macromolecule;

import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of StructureInfo: its writeReplace fills these fields and its restoreState reads them back.
 */
public class StructureInfoValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String structureId;
}
