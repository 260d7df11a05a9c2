/*
 * Represents a genome track of statistical comparison results, along with a separate list of
 * non-track items, a factor and an optional pair of factor values. The non-track items sit behind
 * a lazy reference. setNonTrackItems fills that reference once, getNonTrackItems checks it out
 * into a cached in-memory list, and getLazyChildren reports it with the superclass's children. For
 * persistence, writeReplace flattens the fields into a StatisticalComparisonTrackValue, and
 * REPLACER builds an empty instance and hands it that value through restoreState. Iteration and
 * tagging go to helper classes that return track items before non-track items.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.PlotableStatisticalComparison;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonNonTrackItemImpl;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.PlotManager;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparisonTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonNonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.StatisticalComparisonTrackValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class StatisticalComparisonTrackImpl
		extends AbstractTrack<StatisticalComparisonTrackItem>
		implements StatisticalComparisonTrack, PlotableStatisticalComparison, Replaceable {
	private static final long serialVersionUID = 1L;
	/**
	 * The private constructor leaves this null, so the public constructor, createObjectInner and
	 * restoreState each set it before getView, getPossibleViews or sameContentsAsInner dereference
	 * it.
	 */
	private ExpressionView.View view;

	static {
		// Registers the class with an empty set of plot types, which matches getPlot rejecting
		// every type it is asked for.
		PlotManager.register(StatisticalComparisonTrackImpl.class, Collections.emptySet());
	}

	@Override
	public <P extends Plot> P getPlot(Class<P> plotType) {
		throw new IllegalStateException("Plot type not supported: " + plotType.getName());
	}

	/**
	 * Non-track items are kept behind a lazy reference so that the track can
	 * be loaded without loading all non-track items.
	 */
	private LazyReference<IoList<StatisticalComparisonNonTrackItemImpl>> nonTrackItemsLazyRef;
	/**
	 * Holds a copy of the checked-out list and is filled on the first call to getNonTrackItems.
	 * Because it is transient, it is rebuilt from the lazy reference after loading. Once filled,
	 * later calls return it as it is.
	 */
	private transient List<StatisticalComparisonNonTrackItemImpl> nonTrackItems;

	private String factor;
	/**
	 * Stays null unless set. restoreState rebuilds it only when a left value was stored.
	 */
	private Pair<String, String> pairwiseFactorValues;

	/**
	 * Creates a new statistical comparison track for a given genome
	 *
	 * @param genome The genome
	 * @see com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome
	 */
	StatisticalComparisonTrackImpl(Genome genome, ExpressionView.View view) {
		super(genome);
		// A null view falls back to DEFAULT, so the field is never null after this constructor.
		this.view = view == null ? ExpressionView.View.DEFAULT : view;
	}

	@Override
	public String getTypeName() {
		return "Statistical Comparison Track";
	}

	@Override
	public StatisticalComparisonTracklet getTracklet(Chromosome chromosome) {
		return (StatisticalComparisonTracklet) super.getTrackletFor(chromosome);
	}

	@Override
	protected Track<StatisticalComparisonTrackItem> createObjectInner(
			Activity activity) throws InterruptedException {
		// The clone is built with the private constructor, so the view has to be copied by hand
		// after the superclass fields.
		StatisticalComparisonTrackImpl clone = new StatisticalComparisonTrackImpl();
		super.copyFields(clone);
		clone.view = view;

		List<StatisticalComparisonNonTrackItemImpl> thisNonTrackItems = getNonTrackItems();
		// Only a non-empty list is copied. With an empty source the clone gets no lazy reference,
		// and its getNonTrackItems then returns an empty list.
		if (thisNonTrackItems.size() > 0) {
			StatisticalComparisonNonTrackItemImpl.assertImmutable();
			// setNonTrackItems gives the clone its own lazy reference with a fresh unique id and
			// fills it from this track's list.
			clone.setNonTrackItems(thisNonTrackItems);
		}
		clone.factor = factor;
		clone.pairwiseFactorValues = pairwiseFactorValues;
		return clone;
	}

	@Override
	public String getClassKey() {
		// The key is a fixed string rather than being taken from the class object, so it does not
		// change if the class is renamed or moved.
		return "com.zalvevio.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackImpl";
	}

	/**
	 * Used only by createObjectInner and REPLACER, which fill in the fields themselves.
	 */
	private StatisticalComparisonTrackImpl() {
	}

	@Override
	public void restoreState(Object o) throws ObjectStreamException {
		// Any other object is ignored and leaves every field untouched.
		if (o instanceof StatisticalComparisonTrackValue) {
			StatisticalComparisonTrackValue value = (StatisticalComparisonTrackValue) o;
			super.restoreStateAbstractTrack(value);
			// A stored null view maps to DEFAULT; any other name is looked up with valueOfName.
			if (value.view == null) {
				view = ExpressionView.View.DEFAULT;
			} else {
				view = ExpressionView.View.valueOfName(value.view);
			}
			// Only the two ids are restored here. The stored list stays unloaded until
			// getNonTrackItems checks it out.
			if (value.nonTrackItemsUniqueId != null) {
				String uniqueId = value.nonTrackItemsUniqueId;
				int id = value.nonTrackItemsId;
				nonTrackItemsLazyRef = new NonTrackItemsListLazyReference(uniqueId, id);
			}
			this.factor = value.factor;
			// The pair is rebuilt only when a left value was stored, so a pair written with a null
			// left value comes back as null.
			if (value.pairwiseFactorLeft != null) {
				this.pairwiseFactorValues = Pair.of(value.pairwiseFactorLeft, value.pairwiseFactorRight);
			}
		}
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		StatisticalComparisonTrackValue value = new StatisticalComparisonTrackValue();
		super.writeReplaceAbstractTrack(value);
		value.view = getView();
		// Without a lazy reference the id fields keep their defaults. restoreState then reads a
		// null unique id and creates no reference.
		if (nonTrackItemsLazyRef != null) {
			value.nonTrackItemsUniqueId = nonTrackItemsLazyRef.getUniqueId();
			value.nonTrackItemsId = nonTrackItemsLazyRef.getId();
		}
		value.factor = this.factor;
		if (pairwiseFactorValues != null) {
			value.pairwiseFactorLeft = pairwiseFactorValues.left();
			value.pairwiseFactorRight = pairwiseFactorValues.right();
		}
		return value;
	}

	/**
	 * Turns a stored StatisticalComparisonTrackValue back into a track by creating an empty
	 * instance and restoring it. The checked ObjectStreamException is rethrown wrapped in
	 * PersistenceExceptionUnchecked.
	 */
	public static final Replacer<?> REPLACER = new AbstractReplacer<StatisticalComparisonTrackValue>(
			StatisticalComparisonTrackImpl.class, StatisticalComparisonTrackValue.class) {

		@Override
		public Replaceable getReplacementFor(StatisticalComparisonTrackValue value) {
			StatisticalComparisonTrackImpl res = new StatisticalComparisonTrackImpl();
			try {
				res.restoreState(value);
			} catch (ObjectStreamException e) {
				throw new PersistenceExceptionUnchecked(e);
			}
			return res;
		}

		@Override
		public int getTypeVersion() {
			return 1;
		}
	};

	@Override
	public StatisticalComparisonTrackTableModel getTableModel() {
		return StatisticalComparisonTrackBaseTableModel.newLazyInitializableInstance(this);
	}

	@Override
	public List<LazyReference<?>> getLazyChildren() {
		List<LazyReference<?>> fromSuper = super.getLazyChildren();
		// With no non-track reference the superclass list is returned as it is. Otherwise a new
		// list, sized for one extra entry, holds the superclass children followed by this
		// reference.
		if (nonTrackItemsLazyRef == null) {
			return fromSuper;
		}
		List<LazyReference<?>> concat = new ArrayList<>(fromSuper.size() + 1);
		concat.addAll(fromSuper);
		concat.add(nonTrackItemsLazyRef);
		return concat;
	}

	@Override
	public List<StatisticalComparisonNonTrackItemImpl> getNonTrackItems() {
		// The first call copies the checked-out IoList into an ArrayList and caches it, or caches
		// an immutable empty list when there is no reference.
		if (nonTrackItems == null) {
			if (nonTrackItemsLazyRef != null) {
				IoList<StatisticalComparisonNonTrackItemImpl> checkOut = nonTrackItemsLazyRef.checkOut();
				nonTrackItems = new ArrayList<>(checkOut);
			} else {
				nonTrackItems = Collections.emptyList();
			}
		}
		return nonTrackItems;
	}

	public int getNonTrackItemsCount() {
		return getNonTrackItems().size();
	}

	public Iterator<? extends StatisticalComparisonNonTrackItem> getNonTrackItemsIterator() {
		return getNonTrackItems().iterator();
	}

	public void setNonTrackItems(List<StatisticalComparisonNonTrackItemImpl> nonTrackItems) {
		// Each track accepts a list only once. A second call, or a call on a track restored with
		// stored items, throws IllegalStateException.
		if (nonTrackItemsLazyRef != null) {
			throw new IllegalStateException("Non-track items can only be set once");
		}
		// Creates a reference with a fresh unique id, checks out its empty list, adds every given
		// item and checks the list back in so it is stored.
		nonTrackItemsLazyRef = new NonTrackItemsListLazyReference();
		IoList<StatisticalComparisonNonTrackItemImpl> checkOut = nonTrackItemsLazyRef.checkOut();
		checkOut.addAll(nonTrackItems);
		nonTrackItemsLazyRef.checkIn(checkOut);
	}

	/**
	 * Lazy reference creating a list as a DefaultIoList. This way only get
	 * entries in to memory when requested.
	 */
	private class NonTrackItemsListLazyReference
			extends LazyReference<IoList<StatisticalComparisonNonTrackItemImpl>> {

		private static final long serialVersionUID = 1L;

		/**
		 * Used for a new list; it takes a fresh unique id.
		 */
		public NonTrackItemsListLazyReference() {
			super(StatisticalComparisonTrackImpl.this, LazyReference.getNewUniqueId());
		}

		/**
		 * Used by restoreState to reattach to a stored list through its unique id and its id.
		 */
		public NonTrackItemsListLazyReference(String uniqueId, int id) {
			super(StatisticalComparisonTrackImpl.this, uniqueId);
			setId(id);
		}

		@Override
		protected IoList<StatisticalComparisonNonTrackItemImpl> createObject() {
			// Supplies the empty list that the first checkOut of a new reference returns.
			return new DefaultIoList();
		}
	}

	@Override
	protected boolean sameContentsAsInner(AbstractClcObject o) {
		// Compares the superclass contents first, then the view names, then the non-track items in
		// order, and finally the factor and the pair. The cast that follows relies on o being a
		// StatisticalComparisonTrackImpl.
		if (!super.sameContentsAsInner(o)) {
			return false;
		}
		StatisticalComparisonTrackImpl that = (StatisticalComparisonTrackImpl) o;
		if (!this.getView().equals(that.getView())) {
			return false;
		}
		List<StatisticalComparisonNonTrackItemImpl> thisNonTrackItems = getNonTrackItems();
		List<StatisticalComparisonNonTrackItemImpl> thatNonTrackItems = that.getNonTrackItems();
		// Lists of the same size are compared position by position, so the same items in a
		// different order count as different contents.
		if (thisNonTrackItems.size() != thatNonTrackItems.size()) {
			return false;
		}
		for (int i = 0; i < thisNonTrackItems.size(); i++) {
			StatisticalComparisonNonTrackItemImpl lhs = thisNonTrackItems.get(i);
			StatisticalComparisonNonTrackItemImpl rhs = thatNonTrackItems.get(i);
			if (!lhs.sameContentsAs(rhs)) {
				return false;
			}
		}

		if (!Objects.equals(this.factor, that.factor)) {
			return false;
		}
		// Objects.equals counts two null pairs as equal.
		if (!Objects.equals(this.pairwiseFactorValues, that.pairwiseFactorValues)) {
			return false;
		}

		return true;
	}

	@Override
	public TagProvider asTagProvider() {
		return new StatisticalComparisonTrackTagProvider(this);
	}

	public Iterable<? extends StatisticalComparisonItem> getItems() {
		// Each call returns a new iterable; the track items come first, then the non-track items.
		return new StatisticalComparisonTrackItemIterable(this);
	}

	@Override
	public String getView() {
		return view.getName();
	}

	public Set<String> getPossibleViews() {
		// The only possible view is the current one.
		return CreateSet.of(view.getName());
	}

	@Override
	public String getFactor() {
		return factor;
	}

	public void setFactor(String factor) {
		this.factor = factor;
	}

	@Override
	public Pair<String, String> getPairwiseFactorValues() {
		return pairwiseFactorValues;
	}

	public void setPairwiseFactorValues(Pair<String, String> pairwiseFactorValues) {
		this.pairwiseFactorValues = pairwiseFactorValues;
	}


}
