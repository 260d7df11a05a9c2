package com.zalvevio.data.framework;

/**
 * Saved state of a persisted object; it adds no fields to SearchCLCObjectValue.
 */
public class SwissProtSearchCLCObjectValue extends SearchCLCObjectValue {

    private static final long serialVersionUID = 1L;
}
