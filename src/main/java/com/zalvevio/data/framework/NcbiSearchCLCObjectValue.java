package com.zalvevio.data.framework;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class NcbiSearchCLCObjectValue extends SearchCLCObjectValue {

    private static final long serialVersionUID = 1L;
}
