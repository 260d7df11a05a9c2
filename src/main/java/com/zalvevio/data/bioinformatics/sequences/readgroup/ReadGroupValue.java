package com.zalvevio.data.bioinformatics.sequences.readgroup;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ReadGroupImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ReadGroupValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Integer maxDistance;
    public Integer minDistance;
    public String platformEnum;
    public Integer predictedMedianInsertSize;
    public String readGroupId;
    public String readOrientationEnum;
    public String sample;
}
