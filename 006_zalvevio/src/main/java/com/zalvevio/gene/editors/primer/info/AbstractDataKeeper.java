/*
 * Base for keepers that hold one calculated array for a run of positions, keeping the first
 * position and region type; subclasses give data and end.
 */
package com.zalvevio.gene.editors.primer.info;

public abstract class AbstractDataKeeper implements DataKeeper {

    private int start;
    private String type = null;

    public AbstractDataKeeper(int start, String type) {
        this.start = start;
        this.type = type;
    }

    public abstract Object getData();

    public int getStart() {
        return start;
    }

    public String getType() {
        return type;
    }

    public abstract int getEnd();
}
