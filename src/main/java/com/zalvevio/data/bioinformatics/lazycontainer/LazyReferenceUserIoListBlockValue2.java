package com.zalvevio.data.bioinformatics.lazycontainer;

/**
 * Saved state of a persisted object; it adds no fields to AbstractLazyIoListBlockValue2.
 */
public class LazyReferenceUserIoListBlockValue2 extends AbstractLazyIoListBlockValue2 {

    private static final long serialVersionUID = 1L;
}
