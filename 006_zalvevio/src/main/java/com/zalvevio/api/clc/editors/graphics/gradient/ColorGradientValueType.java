/*
 * Kinds of gradient endpoint values, where UNSET is the fallback used when no usable endpoints are
 * stored.
 */
package com.zalvevio.api.clc.editors.graphics.gradient;

public enum ColorGradientValueType {

    UNSET,
    INTEGER,
    DECIMAL,
    PERCENTAGE,
    STRING
    ;
}
