/*
 * Value form of GeneralClcTabularDataItemImpl. regions must hold a Region[] at runtime, because
 * the restoring constructor casts the whole array.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.data.AbstractValue;

public class GeneralClcTabularDataItemValue extends AbstractValue
{

    private static final long serialVersionUID = 1L;
    public Object tabular;
    public String[] objectPaths;
    public Object[] regions;

}
