package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Chromosome: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ChromosomeValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public boolean isCircular;
    public int length;
    public String name;
}
