/*
 * Value form of ClusterSummaryDataItemImpl. summaries is typed Object and is cast back to a list
 * of ClusterSummary when an item is rebuilt from it.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.data.AbstractValue;

public class ClusterSummaryDataItemValue extends AbstractValue
{
    private static final long serialVersionUID = 1L;
    public Object summaries;
}
