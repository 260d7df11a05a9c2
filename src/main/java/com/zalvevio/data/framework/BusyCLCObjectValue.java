package com.zalvevio.data.framework;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class BusyCLCObjectValue extends AbstractValue {

    private static final long serialVersionUID = 1L;
}
