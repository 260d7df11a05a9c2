/*
 * Holds one boolean per position from start; getEnd is exclusive, so start 10 with 5 values covers
 * 10 to 14.
 */
package com.zalvevio.gene.editors.primer.info;

public class BooleanDataKeeper extends AbstractDataKeeper {

    private boolean[] data = null;

    public BooleanDataKeeper(int start, boolean[] d, String type) {
        super(start,type);
        this.data = d;
    }

    public Object getData() {
        return data;
    }

    public int getEnd() {
        return getStart() + data.length;
    }
}
