/*
 * Holds data items selected for a report, grouped so that each group has one report type, together
 * with the group definitions given at construction. Lookups either filter groups by report type or
 * scan every item for a data class. Single-item lookups throw NoItemsFoundException when nothing
 * matches and TooManyItemsFoundException when more than one item matches, while getDataItems joins
 * all matching groups. Groups are added through the package-private addGroup before querying.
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
import java.util.List;

public class SelectedDataItemsImpl implements SelectedDataItems {
    
    /**
     * Groups keep the order in which they were added. The field is package-visible, so code in
     * this package can reach it directly.
     */
    List<SampleReportDataItemGroup> groups = CreateList.of();
    private List<GroupDefinition> groupDefinitions;
    
    SelectedDataItemsImpl(List<GroupDefinition> groupDefinitions) {
        this.groupDefinitions = groupDefinitions;
    }
    
    void addGroup(List<SampleReportDataItem> items) {
        // The group gets an empty name. An empty list, or items with mixed report types, make the
        // group constructor throw before anything is added.
        DataItemGroupImpl group = new DataItemGroupImpl(items);
        this.groups.add(group);
    }

    @Override
    public boolean isEmpty() {
        // Counts groups, not items.
        return groups.isEmpty();
    }

    @Override
    public List<GroupDefinition> getGroupDefinitions() {
        return this.groupDefinitions;
    }

    @Override
    public SampleReportDataItem getDataItem(final SampleReportItemType type) throws NoItemsFoundException, TooManyItemsFoundException {
        
        // The local list shadows the field and holds only the groups whose report type equals the
        // requested one. For example, two groups of that type with one item each already fail as
        // too many.
        List<SampleReportDataItemGroup> groups = IteratorTools.getList(IteratorTools.getFilteredIterator(this.groups.iterator(), new ReportTypeFilter(type)));
        
        if (groups.size() == 0) {
            throw new NoItemsFoundException("No item found with SampleReportType: " + type.toString());
        }
        if (groups.size() > 1) {
            throw new TooManyItemsFoundException("Multiple items found of SampleReportType: " + type.toString());
        }
        
        List<SampleReportDataItem> items = groups.get(0).getItems();
        
        // Exactly one item in the single matching group is needed to return a result.
        if (items.size() == 0) {
            throw new NoItemsFoundException("No item found with SampleReportType: " + type.toString());
        }
        if (items.size() > 1) {
            throw new TooManyItemsFoundException("Multiple items found of SampleReportType: " + type.toString());
        }
        
        return items.get(0);
    }
    
    @Override
    public List<SampleReportDataItem> getDataItems(final SampleReportItemType type) throws NoItemsFoundException {
    
        List<SampleReportDataItemGroup> groups = IteratorTools.getList(IteratorTools.getFilteredIterator(this.groups.iterator(), new ReportTypeFilter(type)));
        
        if (groups.size() == 0) {
            throw new NoItemsFoundException("No item found with SampleReportType: " + type.toString());
        }
        
        // Items from all matching groups are joined in group order. For example, matching groups
        // of 2 and 3 items give a list of 5.
        List<SampleReportDataItem> items = new ArrayList<>();
        for (SampleReportDataItemGroup g : groups) {
            items.addAll(g.getItems());
        }
        
        if (items.size() == 0) {
            throw new NoItemsFoundException("No item found with SampleReportType: " + type.toString());
        }
        
        return items;
    }
    
    @Override
    public <T> T getData(SampleReportItemType reportType, Class<T> dataType) throws NoItemsFoundException, TooManyItemsFoundException {
        // Uses the same one-group, one-item rule, then asks that item's typed data for its value
        // as dataType.
        SampleReportDataItem item = getDataItem(reportType);
        T data = item.getTypedData().getData(dataType);
        return data;
    }

    @Override
    public <T> T getData(Class<T> dataType) throws NoItemsFoundException, TooManyItemsFoundException {
        // Matches by data class across all groups, so its not-found and too-many exceptions pass
        // through to the caller.
        SampleReportDataItem item = getDataItemFromDataType(dataType);
        if (item == null)
            return null;
        T data = item.getTypedData().getData(dataType);
        return data;
    }
    
    @Override
    public SampleReportDataItem getDataItemFromDataType(Class<?> dataType) throws NoItemsFoundException, TooManyItemsFoundException {
        SampleReportDataItem item = null;
        int nrFound = 0;
        
        for (SampleReportDataItemGroup g : groups) {
            for (SampleReportDataItem i : g.getItems()) {
                // isAssignableFrom also matches subtypes. Asking for Number counts items holding
                // Integer data, for example. Matches are counted over every group, so two matches
                // anywhere fail.
                if (dataType.isAssignableFrom(i.getTypedData().getDataType())) {
                    item = i;
                    ++nrFound;
                }
            }
        }
        
        if (nrFound == 0) {
            throw new NoItemsFoundException("No item found with type: " + dataType.toString());
        }
        if (nrFound > 1) {
            throw new TooManyItemsFoundException("Multiple items found of type: " + dataType.toString());
        }
        
        return item;
    }
    
    /**
     * Selects groups by exact report type equality, as used by the report-type lookups.
     */
    private class ReportTypeFilter implements Filter<SampleReportDataItemGroup> {

        private SampleReportItemType reportType;
        
        public ReportTypeFilter(SampleReportItemType type) {
            this.reportType = type;
        }

        @Override
        public boolean doesInclude(SampleReportDataItemGroup item) {
            // Equality is called on the group's own report type, compared with the requested one.
            return item.getReportType().equals(this.reportType);
        }
    }
}
