/*
 * Carries the fields AutoAnnotationObject saves beyond those of CLCObjectImplValue, which Java
 * serialization writes first; with serialVersionUID fixed at 1, renaming a field drops its saved
 * value.
 */
package com.zalvevio.data.bioinformatics.autoannotation;

import com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation.HitSequence;
import com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation.QuerySequence;
import com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation.ResultSequence;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.ArrayList;

/**
 * Saved state of AutoAnnotationObject: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AutoAnnotationValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String annoStatus;
    public String blastStatus;
    public String hitSeqStatus;
    public ArrayList<HitSequence> hitSeqs;
    /**
     * Raw list: its elements are not type-checked on reading, so whoever reads them must cast, and
     * each must be Serializable.
     */
    public ArrayList orfBos;
    public QuerySequence querySeq;
    public ArrayList<ResultSequence> resultSeqs;
    public ArrayList subSeqBos;
}
