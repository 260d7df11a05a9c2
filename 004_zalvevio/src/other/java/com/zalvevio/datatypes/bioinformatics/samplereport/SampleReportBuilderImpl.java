/*
 * Assembles a SampleReport in three steps: createDataItemsBuilder and createSectionBuilder may
 * each be called once, and done then combines what they collected. Data items arrive through the
 * returned DataItemsBuilder, either added directly or put through Target objects, and land in the
 * shared dataItems list. setMetadataMap replaces the report-wide metadata map. done refuses to run
 * until both builders exist; it asks the SectionFactory to turn the section builder into the
 * report's section, then copies the items and metadata into a new SampleReportImpl.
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
   * Report-wide metadata: replaced as a whole by setMetadataMap and handed to the report in done.
   */
  private Map<String, Map<String, String>> metadataMap = CreateMap.of();
  /**
   * Filled in call order by both add and Target.put, so the report receives items in the order
   * they were supplied.
   */
  private final List<SampleReportDataItem> dataItems = CreateList.of();
  private SectionBuilder sectionBuilder;
  private SectionFactory sectionBuilderFactory;
  private DataItemsBuilder dataItemsBuilder;

  SampleReportBuilderImpl(SectionFactory sectionBuilderFactory) {
    this.sectionBuilderFactory = sectionBuilderFactory;
  }

  public DataItemsBuilder createDataItemsBuilder() {
    // The non-null dataItemsBuilder field marks that a builder was already handed out, so a second
    // call throws IllegalStateException instead of replacing it.
    _thrownblock:
      try {
        /************ DataItemsBuilder initialization (start) ************/
        if (!( hasDataItemsBuilder())) break _thrownblock;
        throw new IllegalStateException("Method can only be called once");
        /************ DataItemsBuilder initialization (end) ************/
      } catch (IllegalStateException e) {
        throw e;
      } /* end thrown exceptions */ 
    dataItemsBuilder = new DataItemsBuilder() {
      public void setMetadataMap(Map<String, Map<String, String>> metadataMap) {
        Null.check(metadataMap);
        SampleReportBuilderImpl.this.metadataMap = metadataMap;
      }

      public void add(SampleReportDataItem dataItem) {
        dataItems.add(dataItem);
      }

      public Target<SampleReportTypedData> createTypedDataTarget(final String sampleId, Map<String, String> metadata) {
        // The metadata is copied once here, so caller changes after this call do not reach the
        // items. Each put copies it again, so items from one target do not share a map; for
        // example, three puts give three separate maps with equal contents.
        final Map<String, String> metadataCopy = new HashMap<String, String>(metadata);
        return new Target<SampleReportTypedData>() {
          public void put(SampleReportTypedData data) {
            dataItems.add(new SampleReportDataItemImpl(sampleId, new HashMap<String, String>(metadataCopy), data));
          }
        };
      }
    };
    return dataItemsBuilder;
  }

  public SectionBuilder createSectionBuilder(String id, String label) {
    // Same once-only rule as the data items builder, keyed on the sectionBuilder field.
    _thrownblock:
      try {
        /************ SectionBuilder initialization (start) ************/
        if (!( hasSectionBuilder())) break _thrownblock;
        throw new IllegalStateException("Method can only be called once");
        /************ SectionBuilder initialization (end) ************/
      } catch (IllegalStateException e) {
        throw e;
      } /* end thrown exceptions */ 
    // A null result from the factory throws NullPointerException before sectionBuilder is set, so
    // the field stays null and a later call is not blocked.
    SectionBuilder result = sectionBuilderFactory.newBuilder(id, label);
    _thrownblock:
      try {
        /************ null result (start) ************/
        if (!(result == null)) break _thrownblock;
        throw new NullPointerException("The view section builder factory is not allowed to return null");
        /************ null result (end) ************/
      } catch (IllegalStateException e) {
        throw e;
      } /* end thrown exceptions */ 
    sectionBuilder = result;
    return sectionBuilder;
  }

  public SampleReport done() {
    // Both builders must exist; if either is missing, done throws IllegalStateException and builds
    // nothing.
    _thrownblock:
      try {
        /************ IllegalStateException (start) ************/
        if (!( !hasDataItemsBuilder() || !hasSectionBuilder() )) break _thrownblock;
        throw new IllegalStateException("Must have created both data and section builders.");
        /************ IllegalStateException (end) ************/
      } catch (IllegalStateException e) {
        throw e;
      } /* end thrown exceptions */ 
    SampleReportImpl sample = new SampleReportImpl();
    // The same factory that created the section builder turns it into the report's section.
    sample.setSection(sectionBuilderFactory.buildSection(sectionBuilder));
    // The section is set first; the items and then the metadata map are loaded between
    // startNoUndoBlock and endNoUndoBlock.
    sample.startNoUndoBlock();
    for (SampleReportDataItem dataItem : dataItems) {
      sample.add(dataItem); 
    }
    sample.setMetadataMap(metadataMap); 
    sample.endNoUndoBlock();
    return sample;
  }

  private boolean hasDataItemsBuilder() { return this.dataItemsBuilder != null; }
  private boolean hasSectionBuilder() { return this.sectionBuilder != null; }
}
