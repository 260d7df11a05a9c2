/*
 * Contract for a run of calculated values tied to a typed region.
 */
package com.zalvevio.gene.editors.primer.info;

public interface DataKeeper {
 
    public Object getData();

    public int getStart();

    public int getEnd();

    public String getType();
}
