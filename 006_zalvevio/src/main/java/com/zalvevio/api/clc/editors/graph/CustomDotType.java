/*
 * Base for dot types outside the fixed list, all named "Custom" with index -1.
 */
package com.zalvevio.api.clc.editors.graph;

public abstract class CustomDotType extends DotType {
    
    private static final String NAME = "Custom";
    
    private static final int INDEX = -1;

    public CustomDotType() {
        super(NAME, INDEX);
    }

    @Override
    public int asInt() {
        // Custom types have no integer code, so callers must not convert them.
        throw new UnsupportedOperationException("Not supported for custom dot types");
    }

}
