package com.zalvevio.data.bioinformatics.annotation;

import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotation;
import com.zalvevio.data.AbstractValue;
import java.util.Map;

/**
 * Saved state of ArrayAnnotationData: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ArrayAnnotationDataValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map<Object, ArrayAnnotation> arrayAnnotations;
    public boolean isUndoing;
    public int size;
}
