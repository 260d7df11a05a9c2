package com.zalvevio.data.bioinformatics.rnaseq;

import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.ArrayList;

/**
 * Saved state of SpikeInControl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SpikeInControlValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public double[][] concentrations;
    public ArrayList names;
    public ArrayList sequences;
}
