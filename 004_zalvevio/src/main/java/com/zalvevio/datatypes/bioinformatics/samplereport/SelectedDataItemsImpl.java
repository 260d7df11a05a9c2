/*
 * Holds groups of sample-report data items, each group tied to one report type, and answers
 * lookups by report type or by payload class. A caller in the package builds it with its group
 * definitions, then calls addGroup once per group. The lookup methods read the shared groups list
 * in the order the groups were added. Single-item lookups need exactly one match and report zero
 * or several with NoItemsFoundException or TooManyItemsFoundException, while the list lookup
 * reports only zero. The getData variants run these searches and then pull the typed payload out
 * of the item found.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.GroupDefinition;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters.SampleReportDataItemGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters.SelectedDataItems;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class implements the SelectedDataItems interface
 */
public class SelectedDataItemsImpl implements SelectedDataItems {

  /**
   * Package-visible list that addGroup appends to; every lookup walks it from the start, so group
   * order decides the order of getDataItems results.
   */
  List<SampleReportDataItemGroup> groups = CreateList.of();
  private List<GroupDefinition> groupDefinitions;

  /**
   * The definitions are stored as given and returned unchanged by getGroupDefinitions; no lookup
   * below consults them.
   */
  SelectedDataItemsImpl(List<GroupDefinition> groupDefinitions) {
    this.groupDefinitions = groupDefinitions;
  }

  void addGroup(List<SampleReportDataItem> group) {
    // The group constructor takes its report type from the first item and throws
    // IllegalArgumentException if any other item's type differs. A mixed list therefore never
    // enters groups, and neither does an empty one, which fails at get(0).
    SampleReportDataItemGroupImpl sub = new SampleReportDataItemGroupImpl(group);
    groups.add(sub);
  }

  /**
   * Returns true if this SelectedDataItems is empty
   */
  public boolean isEmpty() {
    return groups.isEmpty();
  }
  /**
   * {@link SelectedDataItems#getGroupDefinitions}
   */
  public List<GroupDefinition> getGroupDefinitions() {
    return groupDefinitions;
  }

  /**
   * {@link SelectedDataItems#getDataItem(SampleReportItemType)}
   */
  public SampleReportDataItem getDataItem(final SampleReportItemType type)
    throws NoItemsFoundException, TooManyItemsFoundException {
    // first find group
    List<SampleReportDataItemGroup> list = IteratorTools.getList(IteratorTools.getFilteredIterator(groups.iterator(), new ReportTypeFilter(type)));
    // Each labelled try block checks one condition: when it does not hold, break skips the throw;
    // when it holds, the exception is thrown and the catch passes it on unchanged. Here, finding
    // no group of the requested type ends the lookup.
    _thrownblock:
      try {
        /************ NoItemsFoundException (start) ************/
        if (!(list.size() == 0 )) break _thrownblock;
        throw new NoItemsFoundException("No item found with SampleReportType: " + type.toString());
        /************ NoItemsFoundException (end) ************/
      } catch (SelectedDataItems.NoItemsFoundException e) {
        throw e;
      } /* end thrown exceptions */ 
    // Two groups with the same report type are refused even if each holds one item, because only
    // one group may answer.
    _thrownblock:
      try {
        /************ TooManyItemsFoundException (start) ************/
        if (!(list.size() > 1)) break _thrownblock;
        throw new TooManyItemsFoundException("Multiple items found of SampleReportType: " + type.toString());
        /************ TooManyItemsFoundException (end) ************/
      } catch (SelectedDataItems.TooManyItemsFoundException e) {
        throw e;
      } /* end thrown exceptions */ 
    // Exactly one group is left at this point, so index 0 is that group; its items then go through
    // the same zero and many checks.
    List<SampleReportDataItem> result = list.get(0).getItems();
    _thrownblock:
      try {
        /************ NoItemsFoundException (start) ************/
        if (!(result.size() == 0 )) break _thrownblock;
        throw new NoItemsFoundException("No item found with SampleReportType: " + type.toString());
        /************ NoItemsFoundException (end) ************/
      } catch (SelectedDataItems.NoItemsFoundException e) {
        throw e;
      } /* end thrown exceptions */ 
    // Example: one matching group with three items gives size 3 and TooManyItemsFoundException, so
    // only a lone item reaches the return.
    _thrownblock:
      try {
        /************ TooManyItemsFoundException (start) ************/
        if (!(result.size() > 1)) break _thrownblock;
        throw new TooManyItemsFoundException("Multiple items found of SampleReportType: " + type.toString());
        /************ TooManyItemsFoundException (end) ************/
      } catch (SelectedDataItems.TooManyItemsFoundException e) {
        throw e;
      } /* end thrown exceptions */ 
    return result.get(0);
  }
  /**
   * Keeps the groups whose report type equals the requested one. equals is called on the group's
   * type, so a group must carry a non-null type.
   */
  private class ReportTypeFilter implements Filter<SampleReportDataItemGroup> {

    private SampleReportItemType reportType;
    public ReportTypeFilter(SampleReportItemType reportType) {
      this.reportType = reportType;
    }
    public boolean doesInclude(SampleReportDataItemGroup o) {
      return o.getReportType().equals(reportType);
    }
  }

  /**
   * {@link SelectedDataItems#getDataItems(SampleReportItemType)}
   */
  public List<SampleReportDataItem> getDataItems(final SampleReportItemType type)
    throws NoItemsFoundException {
    // first find group
    List<SampleReportDataItemGroup>  list = IteratorTools.getList(IteratorTools.getFilteredIterator(groups.iterator(), new ReportTypeFilter(type)));
    // Unlike getDataItem, any number of matching groups is accepted here; only zero groups is an
    // error.
    _thrownblock:
      try {
        /************ NoItemsFoundException (start) ************/
        if (!(list.size() == 0 )) break _thrownblock;
        throw new NoItemsFoundException("No item found with SampleReportType: " + type.toString());
        /************ NoItemsFoundException (end) ************/
      } catch (SelectedDataItems.NoItemsFoundException e) {
        throw e;
      } /* end thrown exceptions */ 
    // The result is a new list, so adding to or removing from it leaves the groups untouched; the
    // item objects themselves are shared.
    List<SampleReportDataItem> result = new ArrayList<SampleReportDataItem>();
    for(SampleReportDataItemGroup group : list) {
      result.addAll(group.getItems());
    }
    // Matching groups that together hold no items are also reported as not found, so callers never
    // receive an empty list.
    _thrownblock:
      try {
        /************ NoItemsFoundException (start) ************/
        if (!(result.size() == 0 )) break _thrownblock;
        throw new NoItemsFoundException("No item found with SampleReportType: " + type.toString());
        /************ NoItemsFoundException (end) ************/
      } catch (SelectedDataItems.NoItemsFoundException e) {
        throw e;
      } /* end thrown exceptions */ 
    return result;
  }

  /**
   * {@link SelectedDataItems#getData(SampleReportItemType, Class)}
   */
  public <T> T getData(final SampleReportItemType type, final Class<T> dataType) throws NoItemsFoundException, TooManyItemsFoundException {
    // Finds the single item for the report type, then asks its typed data for the payload as
    // dataType; both lookup exceptions pass straight through.
    return getDataItem(type).getTypedData().getData(dataType);
  }

  /**
   * {@link SelectedDataItems#getData(Class)}
   */
  public <T> T getData(final Class<T> dataType) throws NoItemsFoundException, TooManyItemsFoundException {
    // Searches by payload class across every group instead of by report type, so it has the same
    // zero and many rules as getDataItemFromDataType.
    SampleReportDataItem item = getDataItemFromDataType(dataType);
    if(item == null) {
      return null;
    } else {
      return item.getTypedData().getData(dataType);
    }
  }

  /**
   * Returns the single data item whose data type is assignable to the given type.
   */
  public SampleReportDataItem getDataItemFromDataType(final Class<?> type) throws NoItemsFoundException, TooManyItemsFoundException {
    // result keeps the last match while counter counts all matches; the last match is returned
    // only when the count is exactly one.
    SampleReportDataItem result = null;
    int counter = 0;
    Iterator<SampleReportDataItemGroup> iterator = groups.iterator();
    while(iterator.hasNext()) {
      List<SampleReportDataItem> items = iterator.next().getItems();
      for(SampleReportDataItem item : items) {
        // isAssignableFrom accepts items whose data type is the requested class or a subtype of
        // it. Example: asking for Object.class matches every item, so two or more items give
        // TooManyItemsFoundException.
        if(type.isAssignableFrom(item.getTypedData().getDataType())){
          result = item;
          counter++;
        }
      }
    }

    _thrownblock:
      try {
        /************ NoItemsFoundException (start) ************/
        if (!(counter == 0 )) break _thrownblock;
        throw new NoItemsFoundException("No item found with type: " + type.toString());
        /************ NoItemsFoundException (end) ************/
      } catch (SelectedDataItems.NoItemsFoundException e) {
        throw e;
      } /* end thrown exceptions */ 
    _thrownblock:
      try {
        /************ TooManyItemsFoundException (start) ************/
        if (!(counter > 1)) break _thrownblock;
        throw new TooManyItemsFoundException("Multiple items found of type: " + type.toString());
        /************ TooManyItemsFoundException (end) ************/
      } catch (SelectedDataItems.TooManyItemsFoundException e) {
        throw e;
      } /* end thrown exceptions */ 
    return result;
  }

}
