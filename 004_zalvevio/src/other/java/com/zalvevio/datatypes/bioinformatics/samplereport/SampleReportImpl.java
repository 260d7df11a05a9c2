/*
 * Holds a sample report: a section tree, a two-level string metadata map and a list of data items
 * that is loaded only when needed. The items sit behind a DataItemsReference, which builds its
 * list on first use; code checks the list out, changes it and checks it back in. Each mutator
 * (setSection, add, setMetadataMap) rejects null, fires a SampleReportEvent and marks the report
 * dirty. For serialization, writeReplace emits a SampleReportValue2 that carries only the item
 * list's ids. The two replacers rebuild a report from either SampleReportValue, which holds the
 * items inline, or SampleReportValue2, which refers to them by id.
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
     * Lazy holder for the item list, owned by one report; eagerItems carries any items supplied at
     * construction until the list is first built.
     */
    private static final class DataItemsReference extends LazyReference<IoList<SampleReportDataItem>> {

        private static final long serialVersionUID = 1L;
        /**
         * Items to seed the list with on first creation; null when none were given or once they
         * have been copied in.
         */
        private List<SampleReportDataItem> eagerItems;

        DataItemsReference(SampleReportImpl data) {
            super(data, LazyReference.getNewUniqueId());
            eagerItems = null;
        }

        DataItemsReference(SampleReportImpl data, List<SampleReportDataItem> dataItems) {
            super(data, LazyReference.getNewUniqueId());
            eagerItems = dataItems;

        }
        /**
         * Binds to an item list stored before, keeping the given unique id and numeric id instead
         * of drawing a fresh unique id.
         */
        DataItemsReference(SampleReportImpl data, String uniqueId, int id) {
            super(data, uniqueId);
            setId(id);
            eagerItems = null;
        }

        @Override
        protected IoList<SampleReportDataItem> createObject() {
            final DefaultIoList ioList = new DefaultIoList(10);
            // Links the new list to this reference as its parent.
            ioList.setLazyReferenceParent(this);
            if (eagerItems != null) {
                ioList.addAll(eagerItems);
                // Dropped once copied, so the seed items are added only on the first creation and
                // the seed list is not kept alive.
                eagerItems = null;
            }
            return ioList;
        }
    }

    private DataItemsReference itemsReference;
    private Section section;
    /**
     * Replaced only through setMetadataMap or the deserializing constructors.
     */
    private Map<String, Map<String,String>> metadataMap = CreateMap.of();

    /**
     * A new report has no items and a placeholder ROOT section with two empty lists.
     */
    SampleReportImpl() {
        itemsReference = new DataItemsReference(this);
        section = new SectionImpl("ROOT", "The default top section", Collections.<Section>emptyList(), Collections.emptyList());
    }

    void setSection(Section section) {
        Null.check(section);
        this.section = section;
        fireEvent(new SampleReportEvent(this));
        this.setDirty(true);
    }


    /**
     * The item list is the report's only lazy child.
     */
    public List<LazyReference<?>> getLazyChildren() {
        return Collections.<LazyReference<?>>singletonList(itemsReference);
    }

    public String getClassKey() {
        return "com.zalvevio.api.free.datatypes.SampleReport";
    }

    /**
     * Restores the older form, where items travel inline; they are handed to the reference as seed
     * items and copied in on first checkout.
     */
    private SampleReportImpl(SampleReportValue replace) {
        final SampleReportValue r = replace;
        itemsReference = new DataItemsReference(this, (List<SampleReportDataItem>) r.items);
        section = (Section) r.section;
        metadataMap = r.metaMap;
        restoreStateClcObject(r);
    }

    /**
     * Restores the newer form, which stores only the unique id and numeric id of the item list, so
     * the list is loaded through the lazy reference.
     */
    private SampleReportImpl(SampleReportValue2 replace) {
        final SampleReportValue2 r = replace;
        itemsReference = new DataItemsReference(this, replace.itemsUniqueId, replace.itemsId);
        section = (Section) r.section;
        metadataMap = r.metaMap;
        restoreStateClcObject(r);
    }

    /**
     * Stores the item list's ids rather than the items themselves, next to section, metadata and
     * the base state written by writeReplaceClcObject.
     */
    public Object writeReplace() throws ObjectStreamException {
        final SampleReportValue2 val = new SampleReportValue2();
        writeReplaceClcObject(val);
        val.itemsId = itemsReference.getId();
        val.itemsUniqueId = itemsReference.getUniqueId();
        val.section = section;
        val.metaMap = metadataMap;
        return val;
    }

    /**
     * Deserialization goes through the replacers' constructors instead.
     */
    public void restoreState(Object replacement) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads the older format with inline items.
     */
    static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportValue>(SampleReportImpl.class, SampleReportValue.class) {

        public Replaceable getReplacementFor(SampleReportValue replace) {
            return new SampleReportImpl(replace);
        }
    };

    /**
     * Reads the id-based format that writeReplace produces, declared as type version 1.
     */
    static final Replacer<?> REPLACER2 = new AbstractReplacer<SampleReportValue2>(SampleReportImpl.class, SampleReportValue2.class) {

        public Replaceable getReplacementFor(SampleReportValue2 replace) {
            return new SampleReportImpl(replace);
        }

        public int getTypeVersion() {
            return 1;
        }
    };

    @Override
    public String getTypeName() {
        return "Report";
    }

    /**
     * Compares items only, pairwise in order; section and metadata take no part. Example: for [a,
     * b] against [a, b, c], the loop matches two pairs, then i2 still has c, so the result is
     * false.
     */
    @Override
    protected boolean sameContentsAsInner(AbstractClcObject abstractClcObject) {
        final SampleReportImpl other = (SampleReportImpl) abstractClcObject;
        final Iterator<SampleReportDataItem> i1 = getItems().iterator();
        final Iterator<SampleReportDataItem> i2 = other.getItems().iterator();

        while (i1.hasNext() && i2.hasNext()) {
            final SampleReportDataItem item1 = i1.next();
            final SampleReportDataItem item2 = i2.next();
            if (!item1.sameContentsAs(item2)) {
                return false;
            }
        }
        if (i1.hasNext()) {
            return false;
        }
        if (i2.hasNext()) {
            return false;
        }
        return true;
    }

    /**
     * Copies base fields, then adds every item of this report into the new report's own list, so
     * both lists hold the same item objects in the same order.
     */
    protected ClcObject createObjectInner() {
        final SampleReportImpl ret = new SampleReportImpl();
        copyFields(ret);
        final IoList<SampleReportDataItem> ioList1 = itemsReference.checkOut();
        final IoList<SampleReportDataItem> ioList2 = ret.itemsReference.checkOut();
        ioList2.addAll(ioList1);
        ret.itemsReference.checkIn(ioList2);
        return ret;
    }

    void add(SampleReportDataItem dataItem) {
        Null.check(dataItem);
        // The list must be checked back in after the change so the reference holds the updated
        // list; the event and dirty flag follow only after that.
        final IoList<SampleReportDataItem> ioList = itemsReference.checkOut();
        ioList.add(dataItem);
        itemsReference.checkIn(ioList);
        fireEvent(new SampleReportEvent(this));
        setDirty(true);
    }

    @Override
    public List<SampleReportDataItem> getItems() {
        final IoList<SampleReportDataItem> ioList = itemsReference.checkOut();
        // Callers get a read-only view; items can only be added through add.
        return Collections.unmodifiableList(ioList);
    }

    public Section getSection() {
        return section;
    }

    @Override
    public String toString() {
        return "SampleReport";
    }

    @Override
    public SampleReportMetadata getMetadata() {
        // Wraps the current map in a new metadata view on every call.
        return new MapSampleReportMetadata(metadataMap);
    }

    /**
     * Stores the given map itself, without copying it.
     */
    public void setMetadataMap(Map<String, Map<String, String>> metadataMap) {
        Null.check(metadataMap);
        this.metadataMap = metadataMap;
        fireEvent(new SampleReportEvent(this));
        setDirty(true);
    }
}
