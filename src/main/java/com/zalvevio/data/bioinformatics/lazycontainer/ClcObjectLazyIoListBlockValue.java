package com.zalvevio.data.bioinformatics.lazycontainer;

/**
 * Saved state of a persisted object; it adds no fields to AbstractLazyIoListBlockValue.
 */
public class ClcObjectLazyIoListBlockValue extends AbstractLazyIoListBlockValue {

    private static final long serialVersionUID = 1L;
}
