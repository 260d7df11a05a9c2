/*
 * Value form of GCInfoListImpl. The raw list is assigned unchecked into a typed list when the item
 * is rebuilt.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.data.AbstractValue;

import java.util.List;

public class GCInfoListValue extends AbstractValue
{

    private static final long serialVersionUID = 1L;
    public List gCInfoList;

}
