package com.zalvevio.data.bioinformatics.sequences.list;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Saved state of NucleotideSequenceListImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class NucleotideSequenceListValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<Sequence> sequenceList;
}
