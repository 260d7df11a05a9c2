package com.zalvevio.data.util;

/**
 * Saved state of a persisted object; it adds no fields to PartialFunctionImplValue.
 */
public class TotalFunctionImplValue extends PartialFunctionImplValue {

    private static final long serialVersionUID = 1L;
}
