/*
 * A sample report object that holds a root section, a nested string metadata map and a list of
 * data items loaded on demand. The items sit behind DataItemsReference: every read or change
 * checks the list out, and each change checks it back in, fires a SampleReportEvent and marks the
 * object dirty. writeReplace stores a SampleReportValue2 that carries only the list's identifiers,
 * while the two replacers rebuild an instance from either value form. The private constructors
 * restore the state themselves, so restoreState is not used.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportMetadata;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Section;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.SampleReportValue;
import com.zalvevio.data.bioinformatics.samplereport.SampleReportValue2;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class SampleReportImpl extends AbstractClcObject implements SampleReport, LazyReferenceUser, Replaceable {

    /**
     * Holder for the lazily created item list; getLazyChildren reports it as the object's only
     * lazy child.
     */
    private DataItemsReference itemsReference;
    private Section section;
    private Map<String, Map<String, String>> metadataMap = CreateMap.of();

    /**
     * Rebuilds a report from the older value form, whose items travel inline and are passed to the
     * reference as eager items.
     */
    static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportValue>(SampleReportImpl.class, SampleReportValue.class) {
        @Override
        public Replaceable getReplacementFor(SampleReportValue value) {
            return new SampleReportImpl(value);
        }
    };

    /**
     * Replacer for the value form that writeReplace produces, reporting type version 1.
     */
    static final Replacer<?> REPLACER2 = new AbstractReplacer<SampleReportValue2>(SampleReportImpl.class, SampleReportValue2.class) {
        @Override
        public Replaceable getReplacementFor(SampleReportValue2 value) {
            return new SampleReportImpl(value);
        }

        @Override
        public int getTypeVersion() {
            return 1;
        }
    };

    @SuppressWarnings({"LeakingThisInConstructor"})
    SampleReportImpl() {
        itemsReference = new DataItemsReference(this);
        section = new SectionImpl("ROOT", "The default top section", Collections.<Section>emptyList(), Collections.<SampleReportDataItem>emptyList());
    }

    @SuppressWarnings({"LeakingThisInConstructor", "unchecked"})
    private SampleReportImpl(SampleReportValue v) {
        // The inline items are only held here; the first checkOut copies them into a new list.
        itemsReference = new DataItemsReference(this, (List) v.items);
        section = (Section) v.section;
        metadataMap = v.metaMap;
        // Restores the base-class state saved by writeReplaceClcObject.
        restoreStateClcObject(v);
    }

    @SuppressWarnings({"LeakingThisInConstructor"})
    private SampleReportImpl(SampleReportValue2 v) {
        // Reuses the stored unique id and numeric id, so the item list is found through the lazy
        // reference rather than carried in the value.
        itemsReference = new DataItemsReference(this, v.itemsUniqueId, v.itemsId);
        section = (Section) v.section;
        metadataMap = v.metaMap;
        restoreStateClcObject(v);
    }

    /**
     * Rejects null before anything changes, then notifies listeners and marks the report dirty.
     */
    void setSection(Section section) {
        Null.check(section);
        this.section = section;
        fireEvent(new SampleReportEvent(this));
        setDirty(true);
    }

    @Override
    public List<LazyReference<?>> getLazyChildren() {
        return Collections.singletonList(itemsReference);
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.free.datatypes.SampleReport";
    }

    public Object writeReplace() throws ObjectStreamException {
        SampleReportValue2 v2 = new SampleReportValue2();
        writeReplaceClcObject(v2);
        // Only the list's identifiers are written; the items themselves are not part of this
        // value.
        v2.itemsId = itemsReference.getId();
        v2.itemsUniqueId = itemsReference.getUniqueId();
        v2.section = section;
        v2.metaMap = metadataMap;
        return v2;
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTypeName() {
        return "Report";
    }

    /**
     * Walks both item lists in step and stops at the first pair that differs; the final test fails
     * when one list is longer, e.g. [a,b] against [a,b,c] ends the loop with the second iterator
     * still holding c, giving false. Section and metadata are not compared here.
     */
    @Override
    protected boolean sameContentsAsInner(AbstractClcObject o) {
        SampleReportImpl report2 = (SampleReportImpl) o;
        Iterator<? extends SampleReportDataItem> i = getItems().iterator();
        Iterator<? extends SampleReportDataItem> i2 = report2.getItems().iterator();
        while (i.hasNext() && i2.hasNext()) {
            SampleReportDataItem e1 = i.next();
            SampleReportDataItem e2 = i2.next();
            if (!e1.sameContentsAs(e2)) {
                return false;
            }
        }
        return !(i.hasNext() || i2.hasNext());
    }

    protected ClcObject createObjectInner() {
        // The copy starts with an empty list, so adding all source items and checking the list in
        // gives it the same items in the same order.
        SampleReportImpl sr = new SampleReportImpl();
        copyFields(sr);
        IoList<SampleReportDataItem> items = itemsReference.checkOut();
        IoList<SampleReportDataItem> itemsCopy = sr.itemsReference.checkOut();
        itemsCopy.addAll(items);
        sr.itemsReference.checkIn(itemsCopy);
        return sr;
    }

    void add(SampleReportDataItem item) {
        Null.check(item);
        // The list is checked back in after appending so the reference keeps the changed list.
        IoList<SampleReportDataItem> items = itemsReference.checkOut();
        items.add(item);
        itemsReference.checkIn(items);
        fireEvent(new SampleReportEvent(this));
        setDirty(true);
    }

    @Override
    public List<SampleReportDataItem> getItems() {
        // Read-only view of the checked-out list; nothing changes, so it is not checked back in.
        return Collections.unmodifiableList(itemsReference.checkOut());
    }

    public Section getSection() {
        return section;
    }

    /**
     * Lazy reference that creates the item list on first use, optionally seeded with items given
     * at construction.
     */
    private static final class DataItemsReference extends LazyReference<IoList<SampleReportDataItem>> {

        private static final long serialVersionUID = 1L;

        private List<SampleReportDataItem> eagerItems;

        DataItemsReference(SampleReportImpl parent) {
            super(parent, LazyReference.getNewUniqueId());
            eagerItems = null;
        }

        DataItemsReference(SampleReportImpl parent, List<SampleReportDataItem> items) {
            super(parent, LazyReference.getNewUniqueId());
            eagerItems = items;
        }

        DataItemsReference(SampleReportImpl parent, String uniqueId, int id) {
            super(parent, uniqueId);
            setId(id);
            eagerItems = null;
        }

        @Override
        protected IoList<SampleReportDataItem> createObject() {
            // The list gets this reference as its parent; eager items are copied once and then
            // cleared, so a later createObject starts empty instead of adding them again.
            DefaultIoList<SampleReportDataItem> list = new DefaultIoList<SampleReportDataItem>(10);
            list.setLazyReferenceParent(this);
            if (eagerItems != null) {
                list.addAll(eagerItems);
                eagerItems = null;
            }
            return list;
        }
    }

    @Override
    public String toString() {
        return "SampleReport";
    }

    @Override
    public SampleReportMetadata getMetadata() {
        // Builds a new metadata view over the current map on each call.
        return new SampleReportMetadataImpl(metadataMap);
    }

    @Override
    public void setMetadataMap(Map<String, Map<String, String>> metadatamap) {
        Null.check(metadatamap);
        metadataMap = metadatamap;
        fireEvent(new SampleReportEvent(this));
        setDirty(true);
    }
}
