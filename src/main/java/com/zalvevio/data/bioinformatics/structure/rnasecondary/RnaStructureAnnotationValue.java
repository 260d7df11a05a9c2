package com.zalvevio.data.bioinformatics.structure.rnasecondary;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of RnaStructureAnnotation: its writeReplace fills these fields and its restoreState reads them back.
 */
public class RnaStructureAnnotationValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Double fixedMax;
    public Double fixedMin;
    public String name;
    public String valueFormat;
    public double[] values;
}
