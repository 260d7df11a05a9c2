package com.zalvevio.data.bioinformatics.autoannotation;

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
    public ArrayList hitSeqs;
    public ArrayList orfBos;
    public Object querySeq;
    public ArrayList resultSeqs;
    public ArrayList subSeqBos;
}
