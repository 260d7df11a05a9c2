package com.zalvevio.data.bioinformatics.lazycontainer;

/**
 * Saved state of a persisted object; it adds no fields to AbstractLazyIoListBlockValue3.
 */
public class ClcObjectLazyIoListBlockValue3 extends AbstractLazyIoListBlockValue3 {

    private static final long serialVersionUID = 1L;
}
