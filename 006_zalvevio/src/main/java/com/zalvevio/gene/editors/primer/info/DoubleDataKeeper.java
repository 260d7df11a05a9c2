/*
 * Holds one double per position from start; getEnd is exclusive, so start 10 with 5 values covers
 * 10 to 14.
 */
package com.zalvevio.gene.editors.primer.info;

public class DoubleDataKeeper extends AbstractDataKeeper {

    private double[] data = null;

    public DoubleDataKeeper(int start, double[] d, String type) {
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
