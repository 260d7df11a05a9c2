package com.zalvevio.data.bioinformatics.sequences.restriction;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.ArrayList;

/**
 * Saved state of SequenceCutterList: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SequenceCutterListValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public ArrayList<SequenceCutter> cutters;
}
