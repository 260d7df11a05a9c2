/*
 * Collects the parts of a sample report, namely data items, a metadata map and one root section
 * builder, and assembles them into a SampleReportImpl in done(). createDataItemsBuilder and
 * createSectionBuilder may each be called once, and both must have been called before done(). The
 * returned data items builder writes straight into this object's item list and metadata field. Its
 * typed-data targets wrap each value they receive into a SampleReportDataItemImpl.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.DataItemsBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SectionBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SampleReportBuilderImpl implements SampleReportBuilder {
    /**
     * Starts as an empty map and is replaced as a whole, not merged, by setMetadataMap.
     */
    private Map<String,Map<String,String>> metadata = CreateMap.of();
    private final List<SampleReportDataItem> dataItems = CreateList.of();
    private SectionBuilder sectionBuilder;
    private SectionFactory sectionFactory;
    private DataItemsBuilder dataItemsBuilder;
    
    
    SampleReportBuilderImpl(SectionFactory sectionFactory) {
        this.sectionFactory = sectionFactory;
    }
    
    @Override
    public DataItemsBuilder createDataItemsBuilder() {
        // A non-null dataItemsBuilder field marks that this was already called, and done() checks
        // the same flag.
        if (hasDataItemsBuilder()) throw new IllegalStateException("Method can only be called once");
        dataItemsBuilder = new DataItemsBuilder() {
            @Override 
            public void setMetadataMap(Map<String,Map<String,String>> metaData) {
                Null.check(metaData);
                SampleReportBuilderImpl.this.metadata = metaData;
            }
            @Override
            public void add(SampleReportDataItem data) {
                SampleReportBuilderImpl.this.dataItems.add(data);
            }           
            // The caller's map is copied once here, so later edits to mData do not reach items.
            // Each put copies it again, so no two items share a metadata map.
            @Override public Target<SampleReportTypedData> createTypedDataTarget(final String sampleId, Map<String,String> mData) {
                final HashMap<String, String> metadataCopy = new HashMap<>(mData);
                return new Target<SampleReportTypedData>() {
                    @Override
                    public void put(SampleReportTypedData value) {
                        SampleReportBuilderImpl.this.dataItems.add(new SampleReportDataItemImpl(sampleId, new HashMap<>(metadataCopy), value));
                    }                    
                };
            }
        };

        return dataItemsBuilder;
    }

    @Override
    public SectionBuilder createSectionBuilder(String sectionId, String sectionName) {
        if (hasSectionBuilder()) throw new IllegalStateException("Method can only be called once");
        final SectionBuilder viewSectionBuilder = sectionFactory.createSectionBuilder(sectionId, sectionName);   
        // sectionBuilder stays null on this path, so a later call may still try again.
        if (viewSectionBuilder == null) throw new NullPointerException("The view section builder factory is not allowed to return null");                 
        sectionBuilder = viewSectionBuilder;
        return sectionBuilder;
    }
    
    @Override
    public SampleReport done() { // "Done" editing
        // Calling done() without both builders fails, even if items were added. Each successful
        // call builds a new report from the same collected items.
        if (hasDataItemsBuilder() == false || hasSectionBuilder() == false) throw new IllegalStateException("Must have created both data and section builders.");
        SampleReportImpl sr = new SampleReportImpl();
        sr.setSection(sectionFactory.createSection(sectionBuilder));
        // Items go into the report in the order they were added, followed by the metadata map, all
        // between the start and end of one no-undo block.
        sr.startNoUndoBlock();
        for (SampleReportDataItem item : dataItems)
            sr.add(item);
        sr.setMetadataMap(metadata);
        sr.endNoUndoBlock(); //Discard undo stuff
        return sr;
    }
    
    private boolean hasDataItemsBuilder() {
        return dataItemsBuilder != null;
    }
    
    private boolean hasSectionBuilder() {
        return sectionBuilder != null;
    }

}
