package com.zalvevio.data.bioinformatics.annotation;

import com.zalvevio.data.AbstractValue;
import java.util.Map;

/**
 * Saved state of ArrayAnnotation: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ArrayAnnotationValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map<Object, Object> annotations;
    public Object[] array;
}
