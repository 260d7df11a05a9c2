/*
 * Plain value form of ClcObjectUrlDataItemImpl. It holds the URL string that writeReplace copies
 * out and that REPLACER reads back.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.data.AbstractValue;

public class ClcObjectUrlDataItemValue extends AbstractValue
{
    private static final long serialVersionUID = 1L;
    public String clcUrl;
}
