package com.zalvevio.plugins.microarray.object.value;

/**
 * Saved state of AnnotationArrayImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AnnotationArrayImplValue2 extends AbstractAnnotationArrayValue {

    private static final long serialVersionUID = 1L;
}
