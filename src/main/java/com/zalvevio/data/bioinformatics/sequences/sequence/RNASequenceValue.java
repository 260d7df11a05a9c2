/*
 * Has the same thirteen fields, with the same names and types, as ProteinSequenceValue, but as a
 * separate class it has its own identity in a serialized stream, so a stream written as one cannot
 * be read back as the other.
 */
package com.zalvevio.data.bioinformatics.sequences.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Source;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Saved state of SimpleNucleotideSequence: its writeReplace fills these fields and its restoreState reads them back.
 */
public class RNASequenceValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String accession;
    public String comments;
    public String dbSource;
    public List<Feature> features;
    public String gbDivision;
    /**
     * A stream that has no value for this field leaves it at the Java default, so isLinear then
     * reads back as false.
     */
    public boolean isLinear;
    public Keywords keywords;
    public String locusLine;
    public String modificationDate;
    public List<Reference> references;
    public Source source;
    public byte[] symbols;
    public Version version;
}
