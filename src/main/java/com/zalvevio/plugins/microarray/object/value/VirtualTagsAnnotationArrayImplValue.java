package com.zalvevio.plugins.microarray.object.value;

/**
 * Saved state of VirtualTagsAnnotationArrayImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class VirtualTagsAnnotationArrayImplValue extends AbstractAnnotationArrayValue {

    private static final long serialVersionUID = 1L;
}
