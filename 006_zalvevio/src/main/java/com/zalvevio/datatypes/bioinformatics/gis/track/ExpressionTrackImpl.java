/*
 * Holds an expression track's view name and an optional list of non-track expression entries,
 * which are stored behind a lazy reference and read on demand. setNonTrackExpressionEntries
 * creates that reference once and fills it. getNonTrackExpressionEntries copies the reference's
 * contents into a transient cache on first use, and cloning, content comparison and iteration all
 * read through that cache. writeReplace writes a version-2 value object. restoreState, RESOLVABLE
 * and REPLACER rebuild a track from either value version, recreating the lazy reference from its
 * stored ids.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.NonTrackExpressionEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.ExpressionTrackValue;
import com.zalvevio.data.bioinformatics.gis.track.ExpressionTrackValue2;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ExpressionTrackImpl extends
		AbstractTrack<Feature> implements ExpressionTrack, Replaceable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stores the view's name rather than the View object; a track restored from a first-version
	 * value gets "Default".
	 */
	private String view;
	
	/**
	 * Null means no entries were set or stored. The setter accepts only this state, and it decides
	 * whether writeReplace writes ids and whether getLazyChildren adds a child.
	 */
	private LazyReference<IoList<NonTrackExpressionEntryImpl>> nonTrackExpressionEntriesLazyRef;
	/**
	 * Not serialized; filled from the lazy reference on first read after construction or restore.
	 */
	private transient List<NonTrackExpressionEntryImpl> nonTrackExpressionEntries;
	

	ExpressionTrackImpl(Genome genome, ExpressionView.View view) {
		super(genome);
		
		this.view = view.getName();
	}
	


	/**
	 * Used by createObjectInner, RESOLVABLE and REPLACER, which fill the fields afterwards through
	 * copyFields or restoreState.
	 */
	private ExpressionTrackImpl() {
	}

	@Override
	public String getTypeName() {
		return "Expression Track";
	}
	
	@Override
	public ExpressionTracklet getTracklet(Chromosome chromosome) {
		return (ExpressionTracklet) getTrackletFor(chromosome);
	}

	@Override
	protected Track<Feature> createObjectInner(Activity activity) throws InterruptedException {
		ExpressionTrackImpl clone = new ExpressionTrackImpl();
		
		super.copyFields(clone);
		
		clone.view = this.view;
		
		// A track without entries gives a clone with no reference, which also reports an empty
		// list. Otherwise the setter is called on the clone, so the clone gets a new lazy
		// reference of its own, holding the same entry objects.
		if (this.nonTrackExpressionEntriesLazyRef != null) {
			NonTrackExpressionEntryImpl.assertImmutable();
			
			clone.setNonTrackExpressionEntries(this.getNonTrackExpressionEntries());
		}
		
		return clone;
	}
	
	@Override
	protected boolean sameContentsAsInner(AbstractClcObject o) {
		if (!super.sameContentsAsInner(o)) {
			return false;
		}
		
		ExpressionTrackImpl that = (ExpressionTrackImpl) o;
		List<NonTrackExpressionEntryImpl> thisNonTrackEntries = this.getNonTrackExpressionEntries();
		List<NonTrackExpressionEntryImpl> thatNonTrackEntries = that.getNonTrackExpressionEntries();
		if (thisNonTrackEntries.size() != thatNonTrackEntries.size()) {
			return false;
		}
		
		// Entries are compared pairwise by position, so the same entries in a different order make
		// the tracks differ.
		for (int i = 0; i < thisNonTrackEntries.size(); i++) {
			NonTrackExpressionEntryImpl thisNonTrackEntry = thisNonTrackEntries.get(i);
			NonTrackExpressionEntryImpl thatNonTrackEntry = thatNonTrackEntries.get(i);
			
			if (!thisNonTrackEntry.sameContentsAs(thatNonTrackEntry)) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.ExpressionTrackImpl";
	}




	@Override
	public List<NonTrackExpressionEntryImpl> getNonTrackExpressionEntries() {
		// The list is built once and then reused: with a reference, the checked-out IoList is
		// copied into an ArrayList; without one, an immutable empty list is cached.
		if (this.nonTrackExpressionEntries == null) {
			if (this.nonTrackExpressionEntriesLazyRef != null) {
				IoList<NonTrackExpressionEntryImpl> checkOut = this.nonTrackExpressionEntriesLazyRef.checkOut();
				this.nonTrackExpressionEntries = new ArrayList<NonTrackExpressionEntryImpl>(checkOut);
			} else {
				this.nonTrackExpressionEntries = Collections.emptyList();
			}
		}
		
		return nonTrackExpressionEntries;
	}

	public int getNonTrackExpressionEntryCount() {
		return this.getNonTrackExpressionEntries().size();
	}
	
	public Iterator<? extends NonTrackExpressionEntry> getNonTrackExpressionEntriesIterator() {
		return this.getNonTrackExpressionEntries().iterator();
	}

	
	@Override
	public TagProvider asTagProvider() {
		return new ExpressionTrackTagProvider(this);
	}

	/**
	 * A second call throws IllegalStateException. Elements are added to a fresh IoList from the
	 * new reference and checked back in, so later changes to the argument list are not seen by the
	 * track.
	 */
	public void setNonTrackExpressionEntries(
			List<NonTrackExpressionEntryImpl> nonTrackExpressionEntries) {
		if (this.nonTrackExpressionEntriesLazyRef != null) {
			throw new IllegalStateException("Non-track entries can only be set once");
		}
		
		this.nonTrackExpressionEntriesLazyRef = new NonTrackExpressionListLazyReference();
		IoList<NonTrackExpressionEntryImpl> checkOut = this.nonTrackExpressionEntriesLazyRef.checkOut();
		checkOut.addAll(nonTrackExpressionEntries);
		this.nonTrackExpressionEntriesLazyRef.checkIn(checkOut);
	}



	@Override
	public List<LazyReference<?>> getLazyChildren() {
		// Without entries the inherited list is returned as is; otherwise a new list holds the
		// inherited children followed by the entries reference.
		List<LazyReference<?>> fromSuper = super.getLazyChildren();
		if (this.nonTrackExpressionEntriesLazyRef == null) {
			return fromSuper;
		} else {
			List<LazyReference<?>> concat = new ArrayList<LazyReference<?>>(fromSuper.size()+1);
			concat.addAll(fromSuper);
			concat.add(this.nonTrackExpressionEntriesLazyRef);
			return concat;
		}
	}



	/**
	 * An inner class, so each reference is bound to the enclosing track. The no-argument
	 * constructor takes a new unique id; the other reuses ids read back from a stored value.
	 */
	private class NonTrackExpressionListLazyReference extends LazyReference<IoList<NonTrackExpressionEntryImpl>> {

		private static final long serialVersionUID = 1L;

		public NonTrackExpressionListLazyReference() {
			super(ExpressionTrackImpl.this, getNewUniqueId());
		}
		
		public NonTrackExpressionListLazyReference(String uniqueId, int id) {
			super(ExpressionTrackImpl.this, uniqueId);
			setId(id);
		}

		/**
		 * The empty list that a new reference starts from; setNonTrackExpressionEntries fills it.
		 */
		@Override
		protected IoList<NonTrackExpressionEntryImpl> createObject() {
			return new DefaultIoList<NonTrackExpressionEntryImpl>();
		}
		
	}

	
	@Override
	public void restoreState(Object o) throws ObjectStreamException {
		// Anything that is not a first-version value is cast to ExpressionTrackValue2. A
		// first-version value leaves the entries reference null, so the restored track reports no
		// entries.
		if (o instanceof ExpressionTrackValue) {
			final ExpressionTrackValue value = (ExpressionTrackValue) o;
			super.restoreStateAbstractTrack(value);
			
			// The first value version stores no view
			this.view = "Default";
		} else {
			final ExpressionTrackValue2 value = (ExpressionTrackValue2) o;
			super.restoreStateAbstractTrack(value);
			
			this.view = value.view;
			
			// A null unique id means the stored track had no entries; this mirrors writeReplace,
			// which writes ids only when a reference exists.
			if (value.nonTrackExpressionEntriesUniqueId != null) {
				String uniqueId = value.nonTrackExpressionEntriesUniqueId;
				int id = value.nonTrackExpressionEntriesId;
				
				this.nonTrackExpressionEntriesLazyRef = new NonTrackExpressionListLazyReference(uniqueId, id);
			}
		}
	}



	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Always writes version 2, so a track read from a first-version value is written back as
		// version 2 with view "Default".
		ExpressionTrackValue2 value = new ExpressionTrackValue2();
		super.writeReplaceAbstractTrack(value);
		value.view = this.view;
		
		if (this.nonTrackExpressionEntriesLazyRef != null) {
			value.nonTrackExpressionEntriesUniqueId = this.nonTrackExpressionEntriesLazyRef.getUniqueId();
			value.nonTrackExpressionEntriesId = this.nonTrackExpressionEntriesLazyRef.getId();
		}
		return value;
	}
	
	@Override
	public ExpressionTrackTableModel getTableModel() {
		return ExpressionTrackBaseTableModel.newLazyInitializableInstance(this);
	}

	
	@Override
	public String getView() {
		return this.view;
	}
	
	/**
	 * Only the one stored view is offered.
	 */
	public Set<String> getPossibleViews() {
		return Collections.singleton(this.view);
	}

	
	/**
	 * Maps the first-version value class to an empty instance, which restoreState then fills.
	 */
	public static final Resolvable RESOLVABLE = new Resolvable() {
		
		@Override
		public Replaceable getReplaceable() {
			return new ExpressionTrackImpl();
		}
		
		@Override
		public Class<?> getValueObjectClass() {
			return ExpressionTrackValue.class;
		}
	};
	
	/**
	 * Handles version-2 values: a new instance is filled by restoreState, and its checked
	 * ObjectStreamException is rethrown as PersistenceExceptionUnchecked.
	 */
	public static final Replacer<ExpressionTrackValue2> REPLACER = new AbstractReplacer<ExpressionTrackValue2>(
			ExpressionTrackImpl.class, ExpressionTrackValue2.class) {

		@Override
		public Replaceable getReplacementFor(ExpressionTrackValue2 value) {
			ExpressionTrackImpl res = new ExpressionTrackImpl();
			try {
				res.restoreState(value);
			} catch (ObjectStreamException e) {
				throw new PersistenceExceptionUnchecked(e);
			}
			return res;
		}
		
		@Override
		public int getTypeVersion() {
			return 2;
		}
	};
	
	

}
