/*
 * Holds groups of report data items, each added as one list, and looks items up either by report
 * item type or by the class of their data. Type lookups first filter the groups by their report
 * type. Class lookups scan every item in every group. Single-item lookups throw when nothing
 * matches or more than one match is found.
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

public class GroupedSampleReportItemsImpl implements SelectedDataItems {

    /**
     * Filled only through add, in insertion order.
     */
    List<SampleReportDataItemGroup> list = CreateList.<SampleReportDataItemGroup>of();
    private List<GroupDefinition> definitions;

    GroupedSampleReportItemsImpl(List<GroupDefinition> definitions) {
        this.definitions = definitions;
    }

    void add(List<SampleReportDataItem> items) {
        SampleReportDataItemGroup group = new SampleReportDataItemGroupImpl(items);
        list.add(group);
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public List<GroupDefinition> getGroupDefinitions() {
        return definitions;
    }

    /**
     * Requires exactly one group of the type, and that group must hold exactly one item; two
     * groups of the type throw even if one of them is empty.
     */
    public SampleReportDataItem getDataItem(SampleReportItemType type) throws NoItemsFoundException, TooManyItemsFoundException {
        List<SampleReportDataItemGroup> filteredList = IteratorTools.getList(IteratorTools.getFilteredIterator(list.iterator(), this.new GroupFilter(type)));
        if (filteredList.size() == 0) {
            throw new NoItemsFoundException("No item found with SampleReportType: " + type.toString());
        } else if (filteredList.size() > 1) {
            throw new TooManyItemsFoundException("Multiple items found of SampleReportType: " + type.toString());
        }
        SampleReportDataItemGroup sampleReportDataItemGroup = filteredList.get(0);
        List<SampleReportDataItem> items = sampleReportDataItemGroup.getItems();
        if (items.size() == 0) {
            throw new NoItemsFoundException("No item found with SampleReportType: " + type.toString());
        } else if (items.size() > 1) {
            throw new TooManyItemsFoundException("Multiple items found of SampleReportType: " + type.toString());
        }
        return items.get(0);
    }

    /**
     * Collects the items of every matching group in list order and throws when no group matches or
     * all matching groups are empty.
     */
    public List<SampleReportDataItem> getDataItems(SampleReportItemType type) throws NoItemsFoundException {
        List<SampleReportDataItemGroup> filteredList = IteratorTools.getList(IteratorTools.getFilteredIterator(list.iterator(), this.new GroupFilter(type)));
        if (filteredList.size() == 0) {
            throw new NoItemsFoundException("No item found with SampleReportType: " + type.toString());
        }
        List<SampleReportDataItem> items = new ArrayList<>();
        for (SampleReportDataItemGroup sampleReportDataItemGroup : filteredList) {
            items.addAll(sampleReportDataItemGroup.getItems());
        }
        if (items.size() == 0) {
            throw new NoItemsFoundException("No item found with SampleReportType: " + type.toString());
        }
        return items;
    }

    /**
     * Unwraps the single item's typed data as the requested class.
     */
    public <T extends Object> T getData(SampleReportItemType type, Class<T> dataType) throws SelectedDataItems.NoItemsFoundException, SelectedDataItems.TooManyItemsFoundException {
        SampleReportDataItem sampleReportDataItem = getDataItem(type);
        return sampleReportDataItem.getTypedData().getData(dataType);
    }


    /**
     * Keeps groups whose report type equals the given type.
     */
    private class GroupFilter implements Filter<SampleReportDataItemGroup> {
        private SampleReportItemType type;

        public GroupFilter(SampleReportItemType type) {
            this.type = type;
        }

        @Override
        public boolean doesInclude(SampleReportDataItemGroup object) {
            return object.getReportType().equals(type);
        }
    }

    public <T extends Object> T getData(Class<T> dataType) throws SelectedDataItems.NoItemsFoundException, SelectedDataItems.TooManyItemsFoundException {
        SampleReportDataItem item = getDataItemFromDataType(dataType);
        if (item == null) {
            return null;
        }
        return item.getTypedData().getData(dataType);
    }

    /**
     * Counts every item whose data type is the requested class or a subtype of it, so a request
     * for Object matches every item. The last match is returned, only when exactly one was found.
     */
    public SampleReportDataItem getDataItemFromDataType(Class<?> dataType) throws NoItemsFoundException, TooManyItemsFoundException {
        SampleReportDataItem result = null;
        int found = 0;
        for (SampleReportDataItemGroup group : list){
            for (SampleReportDataItem item : group.getItems()){
                if (dataType.isAssignableFrom(item.getTypedData().getDataType())) {
                    result = item;
                    found++;
                }
            }
        }
        if (found == 0) {
            throw new NoItemsFoundException("No item found with type: " + dataType.toString());
        }
        if (found > 1) {
            throw new TooManyItemsFoundException("Multiple items found of type: " + dataType.toString());
        }
        return result;
    }
}
