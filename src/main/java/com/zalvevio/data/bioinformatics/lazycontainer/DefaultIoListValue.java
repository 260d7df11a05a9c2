package com.zalvevio.data.bioinformatics.lazycontainer;

/**
 * Saved state of a persisted object; it adds no fields to AbstractLazyIoListValue.
 */
public class DefaultIoListValue extends AbstractLazyIoListValue {

    private static final long serialVersionUID = 1L;
}
