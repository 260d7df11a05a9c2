/*
 * Holds one group of experimental samples together with two lazily loaded maps of per-row columns,
 * one keyed by group column enums and one by custom column enums. The constructor fixes the sample
 * list, ordered by pair name whenever a pair map is given. Every column change runs through
 * replaceGroupColumn or replaceCustomColumn, which check the length against the first sample's row
 * count, rewrap the column under the matching lazy reference, keep the cached enum lists in step,
 * then post an undo edit, fire a columns-changed event and mark the object dirty. Serialization
 * swaps the object for a value holding the samples, the pair map and the ids of both references.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceMap;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.CustomColumnEnum;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentalFactor;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.GroupColumnEnum;
import com.zalvevio.api.main.base.data.experiment.event.ExperimentalColumnsChangedEvent;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.ExperimentalGroupColumnsMapValue;
import com.zalvevio.plugins.microarray.object.value.ExperimentalGroupImplValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;

final class ExperimentalGroupImpl extends AbstractClcObject implements ExperimentalGroup,
		LazyReferenceUser, Replaceable {
	/**
	 * Unmodifiable and never empty once constructed, so getRowCount can always read the first
	 * sample.
	 */
	private List<ExperimentalSample> samples;
	private Map<String, ExperimentalSample> pairToSampleMap;

	private LazyReference<Map<GroupColumnEnum<?>, Column<?>>> groupColumnsReference;
	private LazyReference<Map<CustomColumnEnum<?>, Column<?>>> customColumnsReference;

	/**
	 * Caches built on first request and then kept in step by the replace methods; the Public
	 * fields are read-only views over the same lists, so later edits show through views already
	 * handed out.
	 */
	private transient List<GroupColumnEnum<?>> groupEnumList;
	private transient List<GroupColumnEnum<?>> groupEnumListPublic;
	private transient List<CustomColumnEnum<?>> customEnumList;
	private transient List<CustomColumnEnum<?>> customEnumListPublic;

	public ExperimentalGroupImpl(List<ExperimentalSample> samples) {
		this(samples, Collections.<String, ExperimentalSample> emptyMap());
	}

	/**
	 * When the pair map is non-empty, the samples argument is not used: samples come from the
	 * map's values in pair-name order, so {"b"->S2, "a"->S1} gives [S1, S2].
	 */
	public ExperimentalGroupImpl(Collection<ExperimentalSample> samples,
			Map<String, ExperimentalSample> pairToSampleMap) {
		groupColumnsReference = new GroupColumnsReference();
		customColumnsReference = new CustomColumnsReference();

		if (pairToSampleMap.isEmpty()) {
			this.samples = Collections.unmodifiableList(new ArrayList<ExperimentalSample>(
					samples));
			this.pairToSampleMap = Collections.emptyMap();
		} else {
			final Map<String, ExperimentalSample> tmp = new TreeMap<String, ExperimentalSample>(
					pairToSampleMap);
			this.samples = Collections.unmodifiableList(new ArrayList<ExperimentalSample>(
					tmp.values()));
			// The LinkedHashMap keeps the TreeMap's name order in the stored map.
			this.pairToSampleMap = Collections
					.unmodifiableMap(new LinkedHashMap<String, ExperimentalSample>(tmp));
		}

		// Checked after both branches, so an empty collection and a pair map with no entries fail
		// alike.
		if (this.samples.isEmpty())
			throw new IllegalArgumentException("Cannot create group with no samples");
	}

	@Override
	public String getClassKey() {
		return "ExperimentalGroupImpl";
	}

	@Override
	public List<ClcObject> getContainedObjects() {
		return super.getContainedObjects();
	}

	@Override
	protected ClcObject createObjectInner() {
		try {
			// A null sample map clones every sample with createObject, and null selected rows go
			// unchanged to selectLazyColumn for each column.
			return createGroupClone(null, null, NullActivity.INSTANCE);
		} catch (InterruptedException ie) {
			throw new AssertionError(ie); // shouldn't happen
		}
	}

	public ExperimentalFactor getFactor() {
		return (ExperimentalFactor) getContainerObject();
	}

	@Override
	public Experiment getExperiment() {
		final ExperimentalFactor factor = getFactor();
		// The container may be absent, in which case there is no experiment either.
		return factor != null ? factor.getExperiment() : null;
	}

	/**
	 * Builds a copy whose samples come from sampleMap, or are fresh clones when it is null; pair
	 * names carry over to the matching copies, and every column is rebuilt through
	 * selectLazyColumn with selectedRows. Group and custom columns each take half of the
	 * activity's progress, and checkStop can end the copy with InterruptedException.
	 */
	ExperimentalGroup createGroupClone(
			Map<ExperimentalSample, ExperimentalSample> sampleMap,
			SortedSet<Integer> selectedRows, Activity activity)
			throws InterruptedException {
		// Map from samples to pair names
		final Map<ExperimentalSample, String> memberToPairMap = new HashMap<ExperimentalSample, String>();
		// Reverses the pair map so each sample can look up its own pair name.
		for (Map.Entry<String, ExperimentalSample> e : pairToSampleMap.entrySet())
			memberToPairMap.put(e.getValue(), e.getKey());

		/*
		 * Construct sample list and pair map
		 */
		final List<ExperimentalSample> samplesCopy = new ArrayList<ExperimentalSample>(
				samples.size());
		final Map<String, ExperimentalSample> pairMapCopy = new TreeMap<String, ExperimentalSample>();
		for (ExperimentalSample s : samples) {
			final ExperimentalSample sampleClone;
			if (sampleMap == null)
				sampleClone = (ExperimentalSample) s.createObject();
			else
				sampleClone = sampleMap.get(s);
			samplesCopy.add(sampleClone);

			final String pairName = memberToPairMap.get(s);
			if (pairName != null)
				pairMapCopy.put(pairName, sampleClone);
		}

		final ExperimentalGroupImpl ret = new ExperimentalGroupImpl(samplesCopy,
				pairMapCopy);
		super.copyFields(ret);
		/*
		 * Lazy columns:
		 */

		/*
		 * Group columns
		 */
		{
			// Each of the two column sections takes half of the parent activity's progress.
			final Activity childActivity = activity.getChildActivity(0.5);

			final Map<GroupColumnEnum<?>, Column<?>> groupColumnsThis = groupColumnsReference
					.checkOut();
			// The clone's map is checked out, filled, and checked in again below so the new
			// entries are kept.
			final Map<GroupColumnEnum<?>, Column<?>> groupColumnsRet = ret.groupColumnsReference
					.checkOut();

			int i = 0;
			for (Map.Entry<GroupColumnEnum<?>, Column<?>> e : groupColumnsThis.entrySet()) {
				// The column is rebuilt under the clone's reference, not this one's, so it belongs
				// to the copy.
				groupColumnsRet.put(e.getKey(), ExperimentFactoryImpl.selectLazyColumn(
						ret.groupColumnsReference, e.getValue(), selectedRows));
				childActivity.checkStop();
				// Progress is reported before counting the current column: with four columns it
				// reads 0, 0.25, 0.5, 0.75, then 1 after the loop.
				childActivity.setProgress(i++ / (double) groupColumnsThis.size());
			}
			ret.groupColumnsReference.checkIn(groupColumnsRet);
			childActivity.setProgress(1);
		}

		/*
		 * Custom columns
		 */
		{
			final Activity childActivity = activity.getChildActivity(0.5);

			final Map<CustomColumnEnum<?>, Column<?>> customColumnsThis = customColumnsReference
					.checkOut();
			final Map<CustomColumnEnum<?>, Column<?>> customColumnsRet = ret.customColumnsReference
					.checkOut();
			int i = 0;
			for (Map.Entry<CustomColumnEnum<?>, Column<?>> e : customColumnsThis
					.entrySet()) {
				customColumnsRet.put(e.getKey(), ExperimentFactoryImpl.selectLazyColumn(
						ret.customColumnsReference, e.getValue(), selectedRows));
				childActivity.checkStop();
				childActivity.setProgress(i++ / (double) customColumnsThis.size());
			}
			ret.customColumnsReference.checkIn(customColumnsRet);
			childActivity.setProgress(1);
		}

		return ret;
	}

	@Override
	public List<LazyReference<?>> getLazyChildren() {
		final List<LazyReference<?>> lazyChildren = new ArrayList<LazyReference<?>>(2);
		lazyChildren.add(groupColumnsReference);
		lazyChildren.add(customColumnsReference);
		return lazyChildren;
	}

	@Override
	public List<ExperimentalSample> getSamples() {
		return samples;
	}

	@Override
	public int getRowCount() {
		// Safe only because the constructor rejects an empty sample list.
		return samples.get(0).getRowCount();
	}

	@Override
	public Map<String, ExperimentalSample> getPairToMemberMap() {
		return pairToSampleMap;
	}

	/**
	 * Sorted on first build; replaceGroupColumn then inserts new keys at their sorted position so
	 * the list stays ordered.
	 */
	public final List<GroupColumnEnum<?>> getGroupColumnEnums() {
		if (groupEnumList == null) {
			groupEnumList = new ArrayList<GroupColumnEnum<?>>(groupColumnsReference
					.checkOut().keySet());
			Collections.sort(groupEnumList);
			groupEnumListPublic = Collections.unmodifiableList(groupEnumList);
		}
		return groupEnumListPublic;
	}

	/**
	 * Not sorted: it starts in the map's key order, and replaceCustomColumn appends new keys or
	 * puts them back at a recorded index.
	 */
	public final List<CustomColumnEnum<?>> getCustomColumnEnums() {
		if (customEnumList == null) {
			customEnumList = new ArrayList<CustomColumnEnum<?>>(customColumnsReference
					.checkOut().keySet());
			customEnumListPublic = Collections.unmodifiableList(customEnumList);
		}
		return customEnumListPublic;
	}

	@Override
	public final <T extends Object> Column<T> getGroupColumn(GroupColumnEnum<T> e) {
		// The unchecked cast holds because entries are only put through methods pairing a
		// Column<T> with a GroupColumnEnum<T>.
		@SuppressWarnings("unchecked")
		final
		Column<T> column = (Column<T>) groupColumnsReference.checkOut().get(e);
		return column;
	}

	public final <T extends Object> Column<T> getCustomColumn(CustomColumnEnum<T> e) {
		@SuppressWarnings("unchecked")
		final
		Column<T> column = (Column<T>) customColumnsReference.checkOut().get(e);
		return column;
	}

	@Override
	public final Map<GroupColumnEnum<?>, Column<?>> getGroupColumns() {
		return Collections.unmodifiableMap(groupColumnsReference.checkOut());
	}

	@Override
	public final Map<CustomColumnEnum<?>, Column<?>> getCustomColumns() {
		return Collections.unmodifiableMap(customColumnsReference.checkOut());
	}

	/**
	 * shouldUndo decides whether the previous column is kept for an undo edit.
	 */
	public final <T extends Object> void putGroupColumn(GroupColumnEnum<T> e,
			Column<T> column) {
		replaceGroupColumn(e, column, shouldUndo());
	}

	@Override
	public final <T extends Object> void removeGroupColumn(GroupColumnEnum<T> e) {
		replaceGroupColumn(e, null, shouldUndo());
	}

	/**
	 * Replaces or removes column.
	 * 
	 * @param column
	 *            Null is interpreted as no column
	 */
	private <T extends Object> Column<T> replaceGroupColumn(GroupColumnEnum<T> e,
			Column<T> column, boolean setUndo) {
		// Returns the displaced column wrapped as lazy when setUndo is true, otherwise null; the
		// edit classes keep this return value so the next undo or redo can put it back.
		checkColumn(column);
		final Map<GroupColumnEnum<?>, Column<?>> map = groupColumnsReference.checkOut();

		@SuppressWarnings("unchecked")
		final Column<T> preEdit = (Column<T>) getGroupColumn(e);

		// Removing a column that is not there is a no-op: no edit, no event and no dirty flag.
		if (column == null && preEdit == null)
			return null;

		final Column<T> undoColumn = setUndo ? (Column<T>) ExperimentFactoryImpl
				.asLazyColumn(preEdit) : null;

		map.remove(e);
		if (column != null)
			// store the column under this object's reference
			map.put(e, ExperimentFactoryImpl.asLazyColumn(groupColumnsReference, column));

		groupColumnsReference.checkIn(map);

		// If the cache has not been built yet nothing is needed, since it will be read from the
		// map. For an absent key binarySearch returns minus the insertion point minus one, so ~k
		// is that point: in [A, C], adding B gives k = -2 and ~k = 1. Replacing an existing column
		// leaves the list as it is.
		if (groupEnumList != null)
			if (preEdit == null) { // adding style
				final int k = Collections.binarySearch(groupEnumList, e);
				groupEnumList.add(~k, e);
			} else
				// editing or removing style
				if (column == null) // removing
					groupEnumList.remove(e);

		// The edit stores the key and the previous column so undo can swap it back.
		postEdit(new GroupColumnEdit<T>(e, undoColumn));
		fireEvent(new ExperimentalColumnsChangedEvent(this));
		setDirty(true);

		return undoColumn;
	}

	public final <T extends Object> void putCustomColumn(CustomColumnEnum<T> e,
			Column<T> column) {
		// An index of -1 appends a new key to the end of the custom enum list.
		replaceCustomColumn(e, column, -1, shouldUndo());
	}

	public final <T extends Object> void removeCustomColumn(CustomColumnEnum<T> e) {
		replaceCustomColumn(e, null, -1, shouldUndo());
	}

	/**
	 * Replaces or removes column.
	 * 
	 * @param column
	 *            Null is interpreted as no column
	 * @param internalIndex
	 *            The index of {@code e} in the internal data structure. Stored for undo
	 *            purposes. If {@code < 0}, it is put at the end
	 */
	private <T extends Object> Column<T> replaceCustomColumn(CustomColumnEnum<T> e,
			Column<T> column, int internalIndex, boolean setUndo) {
		checkColumn(column);

		final Map<CustomColumnEnum<?>, Column<?>> map = customColumnsReference
				.checkOut();
		@SuppressWarnings("unchecked")
		final Column<T> preEdit = (Column<T>) getCustomColumn(e);

		if (column == null && preEdit == null)
			return null;

		final Column<T> undoColumn = setUndo ? (Column<T>) ExperimentFactoryImpl
				.asLazyColumn(preEdit) : null;

		map.remove(e);
		if (column != null)
			// store the column under this object's reference
			map.put(e, ExperimentFactoryImpl.asLazyColumn(customColumnsReference, column));

		customColumnsReference.checkIn(map);

		// Records where a removed key sat so undo puts it back there: removing Y from [X, Y, Z]
		// records 1, and the undo call passes 1 as internalIndex, restoring Y between X and Z.
		int undoIndexToRemove = -1;
		if (customEnumList != null)
			if (preEdit == null) { // adding
				if (0 <= internalIndex)
					customEnumList.add(internalIndex, e);
				else
					customEnumList.add(e);
			} else
				// editing or removing style
				if (column == null) { // removing
					undoIndexToRemove = customEnumList.indexOf(e);
					customEnumList.remove(undoIndexToRemove);
				}

		postEdit(new CustomColumnEdit<T>(e, undoColumn, undoIndexToRemove));
		fireEvent(new ExperimentalColumnsChangedEvent(this));
		setDirty(true);

		return undoColumn;
	}

	/**
	 * A null column passes because it means removal.
	 */
	private void checkColumn(Column<?> column) {
		if (column != null && column.getLength() != getRowCount())
			throw new IllegalArgumentException("Wrong length of column " + column
					+ ". Was " + column.getLength() + ", expected " + getRowCount() + ".");
	}

	/**
	 * Undo and redo are the same swap: each call puts the stored column back into the map and
	 * keeps the column it displaced, so successive calls alternate between the two states.
	 */
	private final class GroupColumnEdit<T extends Object> extends ClcUndoableEdit {
		private static final long serialVersionUID = -2635088841346792307L;
		private final GroupColumnEnum<T> key;
		private Column<T> column;

		public GroupColumnEdit(GroupColumnEnum<T> key, Column<T> column) {
			super(ExperimentalGroupImpl.this);
			this.key = key;
			this.column = column;
		}

		@Override
		protected void performRedo() {
			final Column<T> tmp = replaceGroupColumn(key, column, true);
			// Once the held column has gone back into the map under the object's reference, the
			// edit's own copy is cleaned up and replaced by the displaced one.
			if (column instanceof Cleanupable)
				((Cleanupable) column).cleanup();
			column = tmp;
		}

		@Override
		protected void performUndo() {
			performRedo();
		}

		@Override
		public void die() {
			super.die();

			if (column instanceof Cleanupable) {
				((Cleanupable) column).cleanup();
				column = null;
			}
		}
	}

	private final class CustomColumnEdit<T extends Object> extends ClcUndoableEdit {
		private static final long serialVersionUID = -2635088841346792307L;
		private final CustomColumnEnum<T> key;
		/**
		 * Position the key had in customEnumList when it was removed, or -1, passed back so a
		 * re-added key lands in the same place.
		 */
		private final int index;
		private Column<T> column;

		public CustomColumnEdit(CustomColumnEnum<T> key, Column<T> column, int index) {
			super(ExperimentalGroupImpl.this);
			this.key = key;
			this.column = column;
			this.index = index;
		}

		@Override
		protected void performRedo() {
			final Column<T> tmp = replaceCustomColumn(key, column, index, true);
			if (column instanceof Cleanupable)
				((Cleanupable) column).cleanup();
			column = tmp;
		}

		@Override
		protected void performUndo() {
			performRedo();
		}

		@Override
		public void die() {
			super.die();

			if (column instanceof Cleanupable) {
				((Cleanupable) column).cleanup();
				column = null;
			}
		}
	}

	/**
	 * The no-argument constructor takes a new unique id; the two-argument one is used when
	 * restoring, so it reuses the stored ids and points at the same saved data.
	 */
	private final class GroupColumnsReference extends
			LazyReference<Map<GroupColumnEnum<?>, Column<?>>> {
		private static final long serialVersionUID = -2813511051066275772L;

		GroupColumnsReference() {
			super(ExperimentalGroupImpl.this, LazyReference.getNewUniqueId());
		}

		GroupColumnsReference(String uniqueId, int id) {
			super(ExperimentalGroupImpl.this, uniqueId);
			setId(id);
		}

		@Override
		protected Map<GroupColumnEnum<?>, Column<?>> createObject() {
			// Supplies the map used before any columns are stored.
			return new GroupColumnsMap();
		}
	}

	private final class CustomColumnsReference extends
			LazyReference<Map<CustomColumnEnum<?>, Column<?>>> {
		private static final long serialVersionUID = -2813511051066275772L;

		CustomColumnsReference() {
			super(ExperimentalGroupImpl.this, LazyReference.getNewUniqueId());
		}

		CustomColumnsReference(String uniqueId, int id) {
			super(ExperimentalGroupImpl.this, uniqueId);
			setId(id);
		}

		@Override
		protected Map<CustomColumnEnum<?>, Column<?>> createObject() {
			return new CustomColumnsMap<CustomColumnEnum<?>>();
		}
	}

	/**
	 * A map which supports being written to a stream
	 */
	static final class GroupColumnsMap extends
			LazyReferenceMap<GroupColumnEnum<?>, Column<?>> {
		public GroupColumnsMap() {
		}

		/*
		 * I/O stuff
		 */

		@Override
		public Object writeReplace() throws ObjectStreamException {
			final ExperimentalGroupColumnsMapValue value = new ExperimentalGroupColumnsMapValue();
			super.writeReplaceLazyReferenceMap(value);
			for (int i = 0; i < value.keys.length; i++)
				value.keys[i] = ((GroupColumnEnum<?>) value.keys[i]).getIndex();
			return value;
		}

		@Override
		public void restoreState(Object state) throws ObjectStreamException {
			ExperimentalGroupColumnsMapValue value = (ExperimentalGroupColumnsMapValue) state;

			for (int i = 0; i < value.keys.length; i++)
				value.keys[i] = GroupColumnEnum.VALUES.get((Integer) value.keys[i]);

			super.restoreStateLazyReferenceMap(value);
		}

	}

	/**
	 * Used only for deserialization; restoreState sets the fields afterwards.
	 */
	@SuppressWarnings("unused")
	ExperimentalGroupImpl() {
	}

	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		// The transient enum caches stay null here and are rebuilt on first request.
		final ExperimentalGroupImplValue value = (ExperimentalGroupImplValue) state;
		super.restoreStateClcObject(value);
		samples = Collections
				.unmodifiableList(new ArrayList<ExperimentalSample>(value.samples));
		pairToSampleMap = Collections.unmodifiableMap(new HashMap<String, ExperimentalSample>(value.pairToSampleMap));

		// The references are rebuilt with the stored ids instead of new ones, so they resolve to
		// the saved column maps.
		groupColumnsReference = new GroupColumnsReference(value.groupColumnsUniqueId,
				value.groupColumnsId);
		customColumnsReference = new CustomColumnsReference(value.customColumnsUniqueId,
				value.customColumnsId);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Only the ids of the two references are written, not the column maps themselves.
		ExperimentalGroupImplValue value = new ExperimentalGroupImplValue();
		super.writeReplaceClcObject(value);
		value.samples = samples;
		value.pairToSampleMap = pairToSampleMap;
		value.groupColumnsUniqueId = groupColumnsReference.getUniqueId();
		value.groupColumnsId = groupColumnsReference.getId();
		value.customColumnsUniqueId = customColumnsReference.getUniqueId();
		value.customColumnsId = customColumnsReference.getId();
		return value;
	}

}
