package com.zalvevio.data.bioinformatics.variant;

/**
 * Saved state of MappingVariant: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MappingVariantValue extends AbstractVariantValue {

    private static final long serialVersionUID = 1L;

    public Double averageQuality;
    public Integer count;
    public Integer coverage;
    public Integer forwardCount;
    public Double frequency;
    public Double probability;
    public Integer reverseCount;
}
