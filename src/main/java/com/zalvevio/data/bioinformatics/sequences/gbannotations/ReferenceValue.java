package com.zalvevio.data.bioinformatics.sequences.gbannotations;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Reference: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ReferenceValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String authors;
    public String consrtm;
    public String doi;
    public String journal;
    public String medline;
    public String pubmed;
    public String region;
    public String remark;
    public String title;
}
