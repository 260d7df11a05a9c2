package com.zalvevio.data.bioinformatics.sequences.feature;

import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of Feature: its writeReplace fills these fields and its restoreState reads them back.
 */
public class FeatureValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List<ClcKeyValue> annotation;
    public int end;
    public long featureId;
    public List<ClcKeyValue> listAnnotation;
    public String name;
    public Object region;
    public int start;
    public String type;
}
