/*
 * Holds a named group of sample report data items that must all share one report type, checked
 * once in the constructor. The getters return the name, that common type and the list exactly as
 * stored.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters.SampleReportDataItemGroup;

import java.util.List;

public class DataItemGroupImpl implements SampleReportDataItemGroup {

    private String name;
    private List<SampleReportDataItem> items;
    private SampleReportItemType reportType;
    
 
    public DataItemGroupImpl(List<SampleReportDataItem> items) {
        this(items, "");
    }
    
    /**
     * The caller's list is stored without a copy, so later changes to it show up in getItems. An
     * empty list makes items.get(0) throw IndexOutOfBoundsException, so a built group always has
     * at least one item.
     */
    public DataItemGroupImpl(List<SampleReportDataItem> items, String name) {

        this.name = name;
        this.items = items;

        // Save and check report type
        this.reportType = items.get(0).getTypedData().getReportType();
        
        // The first item is checked against itself too. Any item whose type differs fails the
        // whole construction with an IllegalArgumentException that has no message.
        for (SampleReportDataItem i : items) {
            SampleReportItemType t = i.getTypedData().getReportType();
            if (this.reportType.equals(t) == false)
                throw new IllegalArgumentException();
        }
    }
   
 
    @Override
    public String getName() {
        return this.name;
    }
    
    @Override
    public SampleReportItemType getReportType() {
        return this.reportType;
    }
    
    @Override
    public List<SampleReportDataItem> getItems() {
        return this.items;
    }
}
