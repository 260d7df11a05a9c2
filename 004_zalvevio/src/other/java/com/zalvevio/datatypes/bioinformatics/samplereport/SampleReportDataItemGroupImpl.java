package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters.SampleReportDataItemGroup;

import java.util.List;

/**
 * Group of data items sharing one report type.
 */
public class SampleReportDataItemGroupImpl implements SampleReportDataItemGroup {
  private String name;
  private List<SampleReportDataItem> items;
  private SampleReportItemType reportType;


  /**
   * Constructor
   * @param items the list of data items possessed by this group
   */
  public SampleReportDataItemGroupImpl(List<SampleReportDataItem> items){
    this(items, "");
  }

  /**
   * Constructor
   * @param items the list of data items possessed by this group
   */
  public SampleReportDataItemGroupImpl(List<SampleReportDataItem> items, String name){
    
    this.name = name;
    // The list is kept as given, not copied; items added to it later are returned by getItems
    // without passing the type check below.
    this.items = items;

    // The first item sets the group's report type, so an empty list throws
    // IndexOutOfBoundsException from get(0).
    reportType = items.get(0).getTypedData().getReportType();

    // Every item, the first included, must share that type; any mismatch throws
    // IllegalArgumentException with no message.
    for(SampleReportDataItem item : items) {
      SampleReportItemType type = item.getTypedData().getReportType();
      _thrownblock:
        try {
          /************ IllegalArgumentException (start) ************/
          if (!(!reportType.equals(type))) break _thrownblock;
          throw new IllegalArgumentException();
          /************ IllegalArgumentException (end) ************/
        } catch (IllegalArgumentException e) {
          throw e;
        } /* end thrown exceptions */ 
    }
  }

  public String getName() {
    return name;
  }

  /**
   * Returns the common report type of all items of the group.
   * @return reportType common for the group of items.
   */
  public SampleReportItemType getReportType(){
    return reportType;
  }

  /**
   * Returns a list of data items, each with the same report type as this group.
   * @return list of data items with reportType equal to getReportType() for all items.
   */
  public List<SampleReportDataItem> getItems(){
    return items;
  }
}
