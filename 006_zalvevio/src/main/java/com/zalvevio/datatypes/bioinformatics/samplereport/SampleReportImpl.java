/*
 * Holds a report's data items, a root section tree and a per-sample metadata map. The items sit in
 * a lazily created list behind a reference. They are read and changed by checking the list out of
 * that reference and checking it back in. Each mutator then fires a SampleReportEvent and marks
 * the report dirty. For storage, writeReplace turns the report into a SampleReportValue2 that
 * holds the item list's ids instead of its contents. REPLACER2 rebuilds a report from that form,
 * and REPLACER rebuilds one from the older SampleReportValue, which carries the items directly.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Paragraph;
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
	 * Lazy holder of the item list, reported by getLazyChildren as this report's only lazy child.
	 */
	private DataItemsReference itemsReference;
         private Section section;
         /**
          * Maps a sample id to that sample's axis-name-to-value pairs; it starts empty and is
          * exposed only through the view that getMetadata builds.
          */
         private Map<String, Map<String, String>> metadataMap = CreateMap.of();
	
	SampleReportImpl() {
		this.itemsReference = new DataItemsReference(this);
                // A new report gets a freshly numbered item reference and a root section with no
                // paragraphs and no subsections.
                this.section = new SectionImpl("ROOT", "The default top section", Collections.<Paragraph>emptyList(), Collections.<Section>emptyList());
	}
	
	private SampleReportImpl(SampleReportValue srValue) {
		// Older stored form: the items arrive as a plain list and are held by the reference until
		// it first creates its IoList.
		this.itemsReference = new DataItemsReference(this, (List) srValue.items);
                this.section = (Section) srValue.section;
                this.metadataMap = srValue.metaMap;
		super.restoreStateClcObject(srValue);
	}
        
             private SampleReportImpl(SampleReportValue2 srValue) {
		// Current stored form: only the list's unique id and id are kept, so the items are loaded
		// on the first checkout.
		this.itemsReference = new DataItemsReference(this, srValue.itemsUniqueId, srValue.itemsId);
                this.section = (Section) srValue.section;
                this.metadataMap = srValue.metaMap;
		super.restoreStateClcObject(srValue);
	}
        
        
        void setSection(Section section){
            // Null is rejected before anything changes, so no event fires and the dirty flag stays
            // as it was.
            Null.check(section);
            this.section = section;
            fireEvent(new SampleReportEvent(this));
            setDirty(true);
        }

	//-------------------------------------------------------------
	///// ClcObject implementation
	//-------------------------------------------------------------

	@Override
	public List<LazyReference<?>> getLazyChildren() {
		return Collections.<LazyReference<?>>singletonList(this.itemsReference);
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.api.free.datatypes.SampleReport";
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// The items are written as the reference's id and unique id rather than as a list, so
		// reading this value back goes through REPLACER2 and reconnects to them lazily.
		SampleReportValue2 srValue = new SampleReportValue2();
                super.writeReplaceClcObject(srValue);
		srValue.itemsId = this.itemsReference.getId();
		srValue.itemsUniqueId = this.itemsReference.getUniqueId();
                srValue.section = this.section;
                srValue.metaMap = this.metadataMap;
		return srValue;
	}

	@Override
	public void restoreState(Object data) throws ObjectStreamException {
		// Restoring in place is not supported; a report is built anew by REPLACER or REPLACER2.
		throw new UnsupportedOperationException();
	}

	//-------------------------------------------------------------
	///// AbstractClcObject implementation
	//-------------------------------------------------------------

	@Override
	public String getTypeName() {
		return "Report";
	}

	@Override
	protected boolean sameContentsAsInner(AbstractClcObject object) {
		// Compares only the item lists, pairwise in order with each item's sameContentsAs; section
		// and metadata are not compared. With 3 items against 2 matching ones, the loop stops
		// after 2, itr1 still has one left, and the result is false.
		SampleReportImpl report = (SampleReportImpl) object;
		Iterator<SampleReportDataItem> itr1 = getItems().iterator();
		Iterator<SampleReportDataItem> itr2 = report.getItems().iterator();
		while (itr1.hasNext() && itr2.hasNext()) {
			SampleReportDataItem o1 = itr1.next();
			SampleReportDataItem o2 = itr2.next();
			if (!o1.sameContentsAs(o2))
				return false;
		}
		return !itr1.hasNext() && !itr2.hasNext();
	}

	@Override
	protected ClcObject createObjectInner() {
		// The copy starts from the no-argument constructor, so it gets its own item reference, and
		// the items are added into that reference's own list before it is checked in.
		SampleReportImpl clone = new SampleReportImpl();
		super.copyFields(clone);
		IoList<SampleReportDataItem> items = this.itemsReference.checkOut();
		IoList<SampleReportDataItem> clonedItems = clone.itemsReference.checkOut();
		clonedItems.addAll(items);
		clone.itemsReference.checkIn(clonedItems);
		return clone;
	}

	//-------------------------------------------------------------
	///// SampleReport implementation
	//-------------------------------------------------------------

	void add(SampleReportDataItem item) {
		Null.check(item);
		// The list is checked back in before the event fires, so the change is recorded before
		// listeners are notified.
		IoList<SampleReportDataItem> items = this.itemsReference.checkOut();
		items.add(item);
		this.itemsReference.checkIn(items);
		fireEvent(new SampleReportEvent(this));
		setDirty(true);
	}

	@Override
	public List<SampleReportDataItem> getItems() {
		// The view cannot be modified; items are added only through add.
		return Collections.<SampleReportDataItem>unmodifiableList(this.itemsReference.checkOut());
	}
        
     public Section getSection(){
         return section;
     }

	@Override
	public String toString() {
		return "SampleReport";
	}
        @Override
    public SampleReportMetadata getMetadata(){
        // A new view is built on every call, so its axis list reflects the map's contents at the
        // time of the call.
        return new SampleReportMetadataImpl(metadataMap);
    }
    
    /**
     * The map is kept by reference; later changes to it show up in views created afterwards.
     */
    public void setMetadataMap(Map<String, Map<String, String>> metadataMap){
        Null.check(metadataMap);
        this.metadataMap = metadataMap;
        fireEvent(new SampleReportEvent(this));
        setDirty(true);
    }
	

	/**
	 * Creates the item IoList on demand; when seeded with a list, the first IoList it creates
	 * receives those items, and the seed is then dropped.
	 */
	private static final class DataItemsReference extends LazyReference<IoList<SampleReportDataItem>> {

		private static final long serialVersionUID = 1L;

		private List<SampleReportDataItem> eagerItems;

		DataItemsReference(SampleReportImpl report) {
			super(report, getNewUniqueId());
			this.eagerItems = null;
		}

		DataItemsReference(SampleReportImpl report, List<SampleReportDataItem> eagerItems) {
			super(report, getNewUniqueId());
			this.eagerItems = eagerItems;
		}

		/**
		 * Reconnects to an existing stored list by its unique id and its numeric id instead of
		 * drawing a new unique id.
		 */
		DataItemsReference(SampleReportImpl report, String uniqueId, int id) {
			super(report, uniqueId);
			setId(id);
			this.eagerItems = null;
		}

		@Override
		protected IoList<SampleReportDataItem> createObject() {
			DefaultIoList<SampleReportDataItem> result = new DefaultIoList<SampleReportDataItem>(10);
			// Marks this reference as the parent of the new list.
			result.setLazyReferenceParent(this);
			if (this.eagerItems != null) {
				result.addAll(this.eagerItems);
				// Clearing the seed means a later createObject starts from an empty list instead
				// of adding the same items again.
				this.eagerItems = null;
			}
			return result;
		}

	}

	/**
	 * Reads reports stored in the older SampleReportValue form, with the items inline.
	 */
	static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportValue>(SampleReportImpl.class, SampleReportValue.class) {

		@Override
		@SuppressWarnings({"element-type-mismatch", "unchecked"})
		public Replaceable getReplacementFor(final SampleReportValue p) {
			return new SampleReportImpl(p);
		}

	};
	
        
        /**
         * Reads the SampleReportValue2 form written by writeReplace, and reports type version 1
         * for it.
         */
        static final Replacer<?> REPLACER2 = new AbstractReplacer<SampleReportValue2>(SampleReportImpl.class, SampleReportValue2.class) {

		@Override
		@SuppressWarnings({"element-type-mismatch", "unchecked"})
		public Replaceable getReplacementFor(final SampleReportValue2 p) {
			return new SampleReportImpl(p);
		}

                @Override
                public int getTypeVersion() {
                    return 1;
                }

	};
}
