/*
 * Builds report paragraphs that tie a list of group definitions to a presenter key and its
 * parameters, and turns a sample report into grouped item selections. getQuery passes the report's
 * items and metadata to createQuery, whose returned query, when executed, sorts matching items
 * into one list per group definition inside a SelectedDataItemsImpl. Each paragraph carries a
 * string id that is kept by createObject copies and by value round trips, and sameContentsAs
 * compares it. For serialization, writeReplace emits a ParagraphValue and the static REPLACER
 * rebuilds an instance from one through the private value constructor.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.GroupDefinition;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.ItemQuery;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Paragraph;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportMetadata;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters.PresenterParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters.SelectedDataItems;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.ParagraphValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ParagraphImpl implements Paragraph, Replaceable {

    /**
     * The anonymous query reads these fields when it executes, not when it is built, so later
     * changes to the grouping list show up in queries already handed out.
     */
    List<GroupDefinition> grouping;
    String presenterClassKey;
    PresenterParameters parameters;

    /**
     * Identity of the paragraph; sameContentsAs compares it, and createObject and writeReplace
     * carry it over unchanged.
     */
    private String id;

    /**
     * Each public construction gets a fresh random UUID string, so two paragraphs built from equal
     * arguments still fail sameContentsAs because their ids differ.
     */
    public ParagraphImpl(List<GroupDefinition> grouping, String presenterClassKey, PresenterParameters parameters) {
        this(UUID.randomUUID().toString(), grouping, presenterClassKey, parameters);
    }

    /**
     * Shared by the public constructor and createObject; every argument goes through Null.check
     * before any field is set.
     */
    private ParagraphImpl(String id, List<GroupDefinition> grouping, String presenterClassKey, PresenterParameters parameters) {
        Null.check(id, presenterClassKey, grouping, parameters);
        this.id = id;
        this.grouping = grouping;
        this.presenterClassKey = presenterClassKey;
        this.parameters = parameters;
    }

    /**
     * Used only by REPLACER; it takes the fields of a deserialized ParagraphValue as they stand,
     * casting grouping and parameters to their interface types.
     */
    private ParagraphImpl(ParagraphValue value) {
        this.id = value.id;
        this.grouping = (List<GroupDefinition>) value.grouping;
        this.presenterClassKey = value.presenterClassKey;
        this.parameters = (PresenterParameters) value.parameters;
    }

    /**
     * Captures the given items and metadata; nothing is filtered until execute is called, and each
     * call repeats the whole scan.
     */
    private ItemQuery<SelectedDataItems> createQuery(List<SampleReportDataItem> items, SampleReportMetadata metadata) {

        return new ItemQuery<SelectedDataItems>() {

            @Override
            public SelectedDataItems execute() {

                // The result is seeded with the full grouping list even though groups with no
                // matching items are not added below.
                SelectedDataItemsImpl result = new SelectedDataItemsImpl(grouping);

                // Groups are visited in grouping order and each one scans the full item list, so
                // one item can land in several groups.
                for (GroupDefinition group : grouping) {
                    List<SampleReportDataItem> groupList = CreateList.of();
                    for (SampleReportDataItem item : items) {

                        // An item is considered for a group only when its typed data's report type
                        // equals the group's report item type.
                        if (!item.getTypedData().getReportType().equals(group.getReportItemType())) {
                            continue;
                        }

                        String sampleId = item.getSampleId();
                        boolean include = true;
                        // Every key of the definition must match, either through the sample's
                        // metadata or through the item's own metadata, and an empty definition
                        // admits every item of the right type. Example: with definition
                        // {tissue=liver}, sample metadata tissue=kidney and item metadata
                        // tissue=liver, the first check fails and the second passes, so the item
                        // is included.
                        Map<String, String> groupDefinition = group.getDefinition();
                        for (String key : groupDefinition.keySet()) {
                            // See if the metadata of the sample fit the group definition
                            if (groupDefinition.get(key).equals(metadata.getValue(sampleId, key))) continue;

                            // Otherwise see if the metadata of the dataitem fits the group definition
                            if (groupDefinition.get(key).equals(item.getMetadata().get(key))) continue;

                            // Neither source matched this key, so the item is rejected and the
                            // remaining keys are not checked.
                            include = false;
                            break;
                        }
                        if (include) {
                            groupList.add(item);
                        }
                    }
                    // Empty groups are dropped, so the result can hold fewer groups than
                    // grouping.size().
                    if (groupList.size() > 0) {
                        result.addGroup(groupList);
                    }
                }
                return result;
            }

        };

    }

    /**
     * Content match requires the same runtime class, parameters that pass sameContentAs, and an
     * equal grouping list, presenter key and id.
     */
    public boolean sameContentsAs(Paragraph other) {
        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        ParagraphImpl x = (ParagraphImpl) other;
        // Parameters are compared through their own content check rather than equals.
        if (!parameters.sameContentAs(x.parameters)) {
            return false;
        }
        return grouping.equals(x.grouping) && presenterClassKey.equals(x.presenterClassKey) && id.equals(x.id);
    }

    /**
     * Returns a copy with the same id, a new grouping list of per-group copies and a copy of the
     * parameters, so the copy passes sameContentsAs against this object as long as the copied
     * groups equal the originals.
     */
    @Override
    public Paragraph createObject() {
        // Create a defensive copy of grouping
        List<GroupDefinition> groups = copyGrouping();

        // And delegate to the private constructor
        return new ParagraphImpl(id, groups, presenterClassKey, parameters.createObject());
    }

    /**
     * Creates a defensive copy of the grouping variable of this object.
     * 
     * @return a list with the objects of grouping
     */
    private List<GroupDefinition> copyGrouping() {
        // The list is sized to the source, and each element is copied through its own createObject
        // rather than shared.
        List<GroupDefinition> copy = new ArrayList<GroupDefinition>(grouping.size());
        for (GroupDefinition group : grouping) {
            copy.add(group.createObject());
        }
        return copy;
    }

    /**
     * An implementation of the classic 'write replace' mechanism to transform
     * instances of this class into value objects.
     * 
     * @return a ParagraphValue representing the content of this object
     * @throws ObjectStreamException
     */
    public Object writeReplace() throws ObjectStreamException {
        // The value object receives the same field references, including the grouping list and the
        // parameters object.
        ParagraphValue v = new ParagraphValue();
        v.id = this.id;
        v.parameters = this.parameters;
        v.grouping = this.grouping;
        v.presenterClassKey = this.presenterClassKey;
        return v;
    }

    /**
     * Not supported; always throws an UnsupportedOperationException.
     */
    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        // Restoration happens through REPLACER and the private value constructor instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return String.format("ParagraphImpl [grouping=%s, presenterClassKey=%s, parameters=%s]", grouping, presenterClassKey, parameters);
    }

    @Override
    public String getId() {
        return id;
    }

    public PresenterParameters getParameters() {
        return parameters;
    }

    public String getPresenterClassKey() {
        return presenterClassKey;
    }

    /**
     * Reads the report's items and metadata once, at call time, and hands them to createQuery.
     */
    public ItemQuery<SelectedDataItems> getQuery(SampleReport report) {
        return createQuery(report.getItems(), report.getMetadata());
    }

    /**
     * Links ParagraphImpl with ParagraphValue; getReplacementFor turns a deserialized value back
     * into a paragraph that keeps its original id.
     */
    static final Replacer<?> REPLACER = new AbstractReplacer<ParagraphValue>(ParagraphImpl.class, ParagraphValue.class) {
        @Override
        public Replaceable getReplacementFor(ParagraphValue value) {
            return new ParagraphImpl(value);
        }
    };

}
