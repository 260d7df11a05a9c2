/*
 * Unchecked exception that carries the axis scale type it refers to, with either a given message
 * or a default one that names the type.
 */
package com.zalvevio.api.clc.datatypes.graph;

public class UnsupportedAxisScaleTypeException extends UnsupportedOperationException {

    private static final long serialVersionUID = 1l;

    /**
     * Stored as passed, null included; the one-argument constructor then writes "null" into its
     * message.
     */
    private final AxisScaleType scaleType;

    public UnsupportedAxisScaleTypeException(AxisScaleType scaleType, String message) {
        super(message);
        this.scaleType = scaleType;
    }

    public UnsupportedAxisScaleTypeException(AxisScaleType scaleType) {
        super("Scale type "+scaleType+" is not supported" );
        this.scaleType = scaleType;
    }

    public AxisScaleType getScaleType() {
        return scaleType;
    }
}
