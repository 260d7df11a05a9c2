package com.zalvevio.data.framework;

/**
 * Saved state of a persisted object; it adds no fields to CLCObjectImplValue.
 */
public class BusyCLCObjectValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;
}
