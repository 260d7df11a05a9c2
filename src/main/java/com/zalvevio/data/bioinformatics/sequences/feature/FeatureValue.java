package com.zalvevio.data.bioinformatics.sequences.feature;

import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of Feature: its writeReplace fills these fields and its restoreState reads them back.
 */
public class FeatureValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List annotation;
    public int end;
    public long featureId;
    public List listAnnotation;
    public String name;
    public Object region;
    public int start;
    public Object type;
}
